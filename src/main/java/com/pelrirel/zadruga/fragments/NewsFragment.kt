/*
 * Shows a paged list of news items from the network API in a RecyclerView, with pull-to-refresh,
 * load-more and a fallback to a saved copy of the first page. The fragment arguments pick a news
 * type or a tag. The untagged "vesti" list is the base list: it also rebuilds the app's
 * latestNews, saves the first page, sets up the stream and starts a StreamBurglar lookup whose
 * result returns through load. The page counter is shared state: fetchNews reads it to build the
 * request, a successful response advances it, and refresh resets it to 1. The base and tag lists
 * fetch in onActivityCreated, while other lists wait until they first become visible.
 */
package com.pelrirel.zadruga.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.crashlytics.android.Crashlytics
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelrirel.zadruga.App
import com.pelrirel.zadruga.BaseFragment
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.activities.NewsActivity
import com.pelrirel.zadruga.activities.StreamActivity
import com.pelrirel.zadruga.helpers.DeviceInfo
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.Data
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.models.pojo.ApiSettings
import com.pelrirel.zadruga.services.AppNetworkService
import com.pelrirel.zadruga.services.NewsAdapter
import com.pelrirel.zadruga.services.ServiceGenerator
import com.pelrirel.zadruga.services.StreamBurglar
import com.tuyenmonkey.mkloader.MKLoader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own adapter click and load-more listener and as the StreamBurglar.Loader that
 * receives the looked-up stream URL.
 */
class NewsFragment : BaseFragment(), NewsAdapter.OnNewsClickListener, NewsAdapter.OnLoadMoreListener, StreamBurglar.Loader {
    /**
     * Stays null until onActivityCreated. This same list object is handed to the adapter, so
     * fetches append to it, refresh clears it, and notifyDataSetChanged shows the change.
     */
    private var mNewsList: ArrayList<News>? = null
    private var mAdapter: NewsAdapter? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mLoader: MKLoader
    private lateinit var mBottomBtn: MaterialButton
    private lateinit var mScreenMessage: AppCompatTextView
    private lateinit var mReloadBtn: AppCompatButton
    private var visitLogged = false
    /**
     * Keeps its default of true when the fragment has no arguments; otherwise onCreate recomputes
     * it.
     */
    private var base = true
    /**
     * One-based number of the next page to request. It only advances after a page has been handled
     * successfully.
     */
    private var page = 1
    private var newsType = "vesti"
    /**
     * An empty value means no tag, and the request then sends "zadruga" as its tag.
     */
    private var newsTag = ""

    companion object {
        val TAG: String = NewsFragment::class.java.simpleName
        /**
         * Bundle key under which the news type is stored.
         */
        var TYPE = "news_type"

        @JvmStatic
        fun newInstance(type: String): NewsFragment {
            val fragment = NewsFragment()
            val bundle = Bundle()
            bundle.putString(TYPE, type)

            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newInstance(tag: String, newsTag: Boolean): NewsFragment {
            val fragment = NewsFragment()
            val bundle = Bundle()
            bundle.putString("news_tag", tag)

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            newsType = arguments!!.getString(TYPE) ?: "vesti"
            newsTag = arguments!!.getString("news_tag") ?: ""

            // Example: no type and no tag gives base true, while "vesti" with tag "x" gives base
            // false.
            base = newsType == "vesti" && newsTag.isEmpty()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_news, container, false)
        mRecyclerView = view.findViewById(R.id.news_recycler_view)
        mSwipeRefreshLayout = view.findViewById(R.id.news_swipe_refresh_layout)
        mLoader = view.findViewById(R.id.loader)
        mBottomBtn = view.findViewById(R.id.bottom_btn)
        mScreenMessage = view.findViewById(R.id.screen_message)
        mReloadBtn = view.findViewById(R.id.reload_btn)
        // Resets the page and empties the shared list before refetching, so old items are not
        // mixed with the new first page. The swipe spinner is stopped at once because fetchNews
        // shows its own loader for page 1.
        mSwipeRefreshLayout.setOnRefreshListener {
            page = 1
            mNewsList?.clear()
            mAdapter?.notifyDataSetChanged()
            fetchNews()
            mSwipeRefreshLayout.isRefreshing = false
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list and adapter are created here, after onCreateView has bound mRecyclerView, which
        // the adapter is attached to below.
        mNewsList = ArrayList()
        mAdapter = NewsAdapter(
            if(mApp != null) mApp!! else activity!!.applicationContext as App,
                mNewsList!!, "news"
        )
        // Screens 600 or more wide, as measured by DeviceInfo.getDisplayWidth, are flagged as
        // large for the adapter.
        mAdapter!!.mLargeScreen = DeviceInfo.getDisplayWidth(activity!!) >= 600
        mAdapter!!.mOnNewsClickListener = this
        mAdapter!!.mOnLoadMoreListener = this
        mBottomBtn.typeface = Utils.getTypeface(activity!!, "typeface_regular")
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        // Only the base and tag lists fetch right away; every other type fetches from
        // setUserVisibleHint.
        if(base || newsTag.isNotEmpty()) {
            mApp?.logEvent(TAG, if (base) newsType else "tag")
            fetchNews()
        }
    }

    private fun fetchStreams() {
        if (mApp == null) return
        // Its result arrives later through load, which may show the watch-live button.
        StreamBurglar(this@NewsFragment, mApp!!.streamUrls).execute()
    }

    private fun fetchNews() {
        // The first page hides the list behind the loader. For the base list it also empties
        // latestNews so that onResponse can rebuild it from this response.
        if (page == 1) {
            mRecyclerView.visibility = View.GONE
            mLoader.visibility = View.VISIBLE
            if(base) {
                mApp!!.latestNews.clear()
            }
        }
        else if (page == 5) {
            showRateDialog()
        }

        val service = ServiceGenerator.createService(
                AppNetworkService::class.java
        )

        // Requests pages of 20 items by page number. "popularno" sends nt=popular, and every other
        // type sends the user's source list as "s" instead.
        val apiParams = HashMap<String, String>()
        apiParams["t"] = "limited"
        apiParams["p"] = page.toString()
        apiParams["tag"] = if (newsTag.isNotEmpty()) newsTag else "zadruga"
        apiParams["dt"] = "light"
        apiParams["l"] = 20.toString()
        apiParams["c"] = "showbiz"
        when(newsType) {
            "popularno" -> apiParams["nt"] = "popular"
            else -> apiParams["s"] = SettingsManager.getMySourcesString(mApp!!)
        }
        val call = service.fetchNews(mApp!!.apiHeaders, apiParams)
        if (resources.getBoolean(R.bool.debug)) {
            call.request().url().toString()
        }
        call.enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                try {
                    val data = response.body()

                    if (resources.getBoolean(R.bool.debug)) {
                        Utils.printLogs(TAG, Gson().toJson(data))
                    }

                    // A non-successful response goes through onFailure, the same path as a network
                    // error. Any exception below, including a null newsList or bonusList2 hitting
                    // !!, is also routed to onFailure by the catch.
                    if (response.isSuccessful) {
                        val apiSettings = data?.settings
                        // When the server marks the API as disabled, its message is shown and
                        // handling stops, so the list is unchanged and page does not advance.
                        if (apiSettings != null && !apiSettings.enabled) {
                            showError(apiSettings)
                            return
                        }

                        mApp?.setApiSettings(apiSettings)

                        val news = data?.newsList
                        mApp?.bonusVideos?.addAll(data?.bonusList2!!)

                        mNewsList?.addAll(news!!)
                        // An empty page turns load-more off. Example: a page of 0 items sets the
                        // flag to false, and a page of 20 keeps it true.
                        mAdapter?.mMoreNewsAvailable = news!!.size > 0
                        mAdapter?.notifyDataSetChanged()

                        if (page == 1) {
                            if(base) {
                                try {
                                    // Puts the items at the three AD_POSITIONS indexes first, then
                                    // adds items in order until latestNews holds 12. If the page
                                    // is shorter than an ad position index, get throws and the
                                    // catch skips the save, but the stream setup below still runs.
                                    mApp!!.latestNews.add(news[NewsAdapter.AD_POSITIONS[0]])
                                    mApp!!.latestNews.add(news[NewsAdapter.AD_POSITIONS[1]])
                                    mApp!!.latestNews.add(news[NewsAdapter.AD_POSITIONS[2]])
                                    for (n in news) {
                                        if (mApp!!.latestNews.size >= 12)
                                            break
                                        mApp!!.latestNews.add(n)
                                    }
                                    // Saves the entire first page as JSON; onFailure reads it back
                                    // as the offline copy.
                                    SettingsManager.setLatestNews(
                                            if (mApp != null) mApp!! else activity!!.applicationContext as App,
                                            Gson().toJson(data.newsList)
                                    )
                                }
                                catch (e: Throwable) {
                                    Crashlytics.logException(e)
                                    e.printStackTrace()
                                }
                                // Stream setup only happens on the base list's first page, and the
                                // StreamBurglar lookup starts after the stream from settings is
                                // stored.
                                mApp?.setStream(apiSettings?.streamUrl)
                                fetchStreams()
                            }

                            mRecyclerView.visibility = View.VISIBLE
                            mLoader.visibility = View.GONE
                        }

                        // Because page only advances here, a failed page is requested again on the
                        // next load-more or reload.
                        page++
                    } else {
                        onFailure(call, Exception("fetchNews(news) response.isSuccessful == false"))
                    }
                }
                catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            // Called by Retrofit on a network error and also directly from onResponse for a bad
            // status or a thrown exception.
            override fun onFailure(call: Call<Data>, t: Throwable) {
                mLoader.visibility = View.GONE
                mApp?.logEvent("fetch_news_list_fail")

                // Only the first page falls back to the saved copy; a failure on a later page just
                // hides the loader and keeps the current list.
                if (page == 1) {
                    try {
                        val latestNewsJson = SettingsManager.getLatestNews(
                                if (mApp != null) mApp!! else activity!!.applicationContext as App
                        )
                        val listType = object : TypeToken<List<News>>() {}.type
                        // If fromJson yields null, the isNotEmpty call throws and the catch shows
                        // the generic error, the same result as an empty saved list.
                        val oldLatestNews = Gson().fromJson<ArrayList<News>>(latestNewsJson, listType)
                        if (oldLatestNews.isNotEmpty()) {
                            if (base && mApp != null)
                                mApp!!.latestNews.addAll(oldLatestNews)

                            if (mNewsList != null)
                                mNewsList!!.addAll(oldLatestNews)

                            if (mAdapter != null)
                                // Load-more is off for saved items. page stays at 1, so a reload
                                // or refresh starts again from the first page.
                                mAdapter!!.mMoreNewsAvailable = false
                            mAdapter?.notifyDataSetChanged()

                            mRecyclerView.visibility = View.VISIBLE
                        }
                        else
                            showError(null)
                    } catch (e: Exception) {
                        showError(null)
                        Crashlytics.logException(e)
                        e.printStackTrace()
                    }
                }

                Crashlytics.logException(t)
                t.printStackTrace()
            }
        })
    }

    private fun showRateDialog() {
        // Shown only while the app flag is set and the app is not marked as rated. The flag is
        // cleared before the dialog opens, so it does not reappear while the flag stays false.
        if (activity != null && mApp != null && mApp!!.showRateDialog && !SettingsManager.isRated(mApp!!)) {
            mApp!!.showRateDialog = false
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(getString(R.string.rate_app_dialog_title))
            builder.setMessage(getString(R.string.rate_app_dialog_message))
            builder.setPositiveButton(getString(R.string.rate_app_dialog_positive_btn)) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.pelrirel.zadruga")))
                    // Marked as rated only after startActivity returns without throwing.
                    SettingsManager.setRated(mApp!!)
                    mApp!!.logEvent("rate_app_yes")
                } catch (e: Throwable) {
                    Toast.makeText(activity, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    mApp!!.logEvent("rate_app_yes_error")
                    Crashlytics.logException(e)
                    e.printStackTrace()
                }
            }
            builder.setNegativeButton(getString(R.string.rate_app_dialog_negative_btn)) { _, _ ->
                mApp!!.logEvent("rate_app_no")
            }
            builder.setNeutralButton(getString(R.string.rate_app_dialog_neutral_btn)) { _, _ ->
                mApp!!.logEvent("rate_app_later")
            }
            // Not cancelable, so the dialog closes only through one of its three buttons, and each
            // logs its own event.
            builder.setCancelable(false)
            builder.create().show()
        }
    }

    private fun showWatchLiveButton() {
        // load can arrive after the fragment has left its activity; this check skips the view
        // updates in that case.
        if (activity != null && isAdded) {
            mBottomBtn.visibility = View.VISIBLE
            mBottomBtn.text = getString(R.string.label_watch_live)
            mBottomBtn.setOnClickListener {
                startActivity(Intent(activity, StreamActivity::class.java))
                mApp!!.logEvent("stream_from_news_fragment")
            }
        }
    }

    private fun showError(apiSettings: ApiSettings?) {
        if (activity != null && isAdded) {
            if (apiSettings == null) {
                // The message depends on connectivity at the time of the failure. noInternet is
                // captured here, so the reload event reports that same state.
                val noInternet = !DeviceInfo.isNetworkAvailable(mApp!!)
                mScreenMessage.text = getString(if (noInternet)
                    R.string.message_no_internet else R.string.message_server_error)
                mScreenMessage.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
                mScreenMessage.visibility = View.VISIBLE
                mReloadBtn.text = getString(R.string.message_try_again)
                mReloadBtn.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
                mReloadBtn.visibility = View.VISIBLE
                mReloadBtn.setOnClickListener {
                    if (mApp != null)
                        mApp!!.logEvent(if (noInternet) "no_internet_reload" else "server_error_reload")
                    mScreenMessage.visibility = View.GONE
                    mReloadBtn.visibility = View.GONE
                    fetchNews()
                }
            }
            else {
                // When the API is disabled, the text, the button label and the button's target URL
                // all come from the server settings.
                mScreenMessage.text = apiSettings.errorMessage
                mScreenMessage.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
                mScreenMessage.visibility = View.VISIBLE
                mReloadBtn.text = apiSettings.errorButtonText
                mReloadBtn.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
                mReloadBtn.visibility = View.VISIBLE
                mReloadBtn.setOnClickListener {
                    try {
                        startActivity(
                                Intent(Intent.ACTION_VIEW).setData(Uri.parse(apiSettings.errorButtonActionUrl))
                        )
                        mApp?.logEvent("error_action")
                    } catch (e: Throwable) {
                        Toast.makeText(activity, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                        Crashlytics.logException(e)
                        e.printStackTrace()
                    }
                }
                // The loader is hidden here because onResponse returns before its own page-1 code
                // that hides it.
                mLoader.visibility = View.GONE
            }
        }
    }

    override fun onClick(news: News) {
        // Opens the article by its id alone; NewsActivity receives no other news data.
        startActivity(
                Intent(activity, NewsActivity::class.java)
                        .putExtra("single_news_id", news.id)
        )
        mApp?.logEvent("article_from_recycler", newsType)
    }

    override fun onLoadMore() {
        // Called by the adapter; fetchNews requests whichever page number is current.
        fetchNews()
    }

    override fun load(url: String) {
        // The button also appears when the lookup returns an empty URL but a YouTube stream URL is
        // set. streamUrl is overwritten with the lookup result either way.
        if ((url.isNotEmpty() || mApp!!.streamYouTubeUrl.isNotEmpty())) {
            mApp!!.streamUrl = url
            showWatchLiveButton()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // visitLogged limits this branch to the first time the page becomes visible. The base and
        // tag lists are excluded because they already fetched in onActivityCreated.
        if (isVisibleToUser && !visitLogged && !base && newsTag.isEmpty()) {
            visitLogged = true
            mApp?.logEvent(TAG, newsType)
            fetchNews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
