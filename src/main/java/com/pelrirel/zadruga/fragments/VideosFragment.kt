/*
 * Shows a paged list of video news in a RecyclerView, loading 20 items at a time from the network
 * the first time the fragment becomes visible and again whenever the adapter asks for more.
 * fetchNews builds its query from the shared page counter, appends results to the list the adapter
 * also holds, and advances page only after a successful response. Pull-to-refresh resets page to 1
 * and empties the list. Page 1 alone gets the full-screen loader and, on failure, an error screen
 * with a retry button, while server settings can replace that screen with their own message and a
 * link.
 */
package com.pelrirel.zadruga.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.pelrirel.zadruga.App
import com.pelrirel.zadruga.BaseFragment
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.activities.VideoActivity
import com.pelrirel.zadruga.helpers.DeviceInfo
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.Data
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.models.pojo.ApiSettings
import com.pelrirel.zadruga.services.AppNetworkService
import com.pelrirel.zadruga.services.NewsAdapter
import com.pelrirel.zadruga.services.ServiceGenerator
import com.tuyenmonkey.mkloader.MKLoader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideosFragment : BaseFragment(), NewsAdapter.OnNewsClickListener, NewsAdapter.OnLoadMoreListener {

    /**
     * The same list instance is handed to the adapter, so appending here and calling
     * notifyDataSetChanged updates what is shown; it stays null until onActivityCreated.
     */
    private var mNewsList: ArrayList<News>? = null
    private var mAdapter: NewsAdapter? = null
    /**
     * Ensures the first fetch happens only once, so becoming visible again does not reload.
     */
    private var hasLoaded = false

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mLoader: MKLoader
    private lateinit var mScreenMessage: AppCompatTextView
    private lateinit var mReloadBtn: AppCompatButton

    /**
     * One-based page sent as "p"; when it is 1, fetchNews and onFailure toggle the full-screen
     * loader and error screen.
     */
    var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if ( arguments == null ) return

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_videos, container, false)

        mRecyclerView = v.findViewById(R.id.videos_recycler_view)
        mSwipeRefreshLayout = v.findViewById(R.id.videos_swipe_refresh_layout)
        mLoader = v.findViewById(R.id.loader)
        mScreenMessage = v.findViewById(R.id.screen_message)
        mReloadBtn = v.findViewById(R.id.reload_btn)

        // Refresh clears the list and redraws before refetching page 1, and turns the swipe
        // spinner off at once because page 1 shows its own loader.
        mSwipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                page = 1
                mNewsList?.clear()
                mAdapter?.notifyDataSetChanged()
                fetchNews()
                mSwipeRefreshLayout.isRefreshing = false
            }
        })

        return v
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mNewsList = ArrayList()
        // Falls back to the application context cast to App when mApp is null.
        mAdapter = NewsAdapter(mApp ?: activity!!.applicationContext as App, mNewsList, "videos")
        // Marks the adapter as large-screen when DeviceInfo reports a display width of 600 or
        // more.
        mAdapter?.mLargeScreen = DeviceInfo.getDisplayWidth(activity!!) >= 600
        mAdapter?.mOnNewsClickListener = this
        mAdapter?.mOnLoadMoreListener = this

        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Loading is deferred until the fragment is first shown; that first visible call logs an event
     * named TAG and starts the fetch.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            if (!hasLoaded) {
                hasLoaded = true

                mApp?.logEvent(TAG)

                fetchNews()
            }
        }
    }

    /**
     * Called by the adapter; fetches whatever page the counter currently holds.
     */
    override fun onLoadMore() {
        fetchNews()
    }


    fun fetchNews() {
        if (page == 1) {
            mRecyclerView.visibility = View.GONE
            mLoader.visibility = View.VISIBLE
        }

        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        // Query for one page: for example, after two successful loads page is 3, so p is "3" with
        // l set to 20.
        val call = service.fetchNews(mApp!!.apiHeaders, HashMap<String, String>().apply {
            put("t", "limited")
            put("p", "" + page)
            put("tag", "zadruga")
            put("vt", "true")
            put("l", "" + 20)
        })

        if (resources.getBoolean(R.bool.debug)) {
            call.request().url().toString()
        }

        call.enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                try {

                    val data: Data? = response.body()

                    if (resources.getBoolean(R.bool.debug)) {
                        var json = Gson().toJson(data)
                        Utils.printLogs(TAG, json)
                    }

                    // A successful response can still carry settings that disable the feed.
                    if (response.isSuccessful) {

                        val apiSettings: ApiSettings? = data?.settings

                        // Disabled settings show the server's message and return before anything
                        // is appended or page is advanced.
                        if ( (apiSettings != null) && !apiSettings.enabled ) {
                            showError(apiSettings)

                            return
                        }

                        // Stored even when null, because only the disabled case returns early.
                        mApp?.setApiSettings(apiSettings)

                        val news: ArrayList<News>? = data?.newsList

                        // A missing newsList throws here, and the catch below sends that to
                        // onFailure.
                        mNewsList?.addAll(news!!)

                        // An empty page sets mMoreNewsAvailable to false.
                        mAdapter?.mMoreNewsAvailable = news!!.size > 0
                        mAdapter?.notifyDataSetChanged()

                        if ( page == 1 ) {
                            mRecyclerView.visibility = View.VISIBLE
                            mLoader.visibility = View.GONE
                        }

                        // Advancing only here means a failed load leaves page unchanged, so the
                        // next load requests the same page.
                        page++
                    } else {
                        // Non-success HTTP responses and parsing exceptions share the
                        // network-failure path.
                        onFailure(call, Exception("fetchNews(videos) response.isSuccessful == false"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            // The loader is always hidden, but the error screen appears only for page 1, so a
            // failed later page leaves the existing list in place.
            override fun onFailure(call: Call<Data>, t: Throwable) {
                mLoader.visibility = View.GONE
                mApp?.logEvent("fetch_news_videos_fail")

                if ( page == 1 ) {
                    showError(null)
                }

                Crashlytics.logException(t)
                t.printStackTrace()
            }

        })

    }

    /**
     * Opens the player with the item's first video URL and passes the whole item along.
     */
    override fun onClick(news: News) {
        startActivity(Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", news.videos[0])
            putExtra("single_news", news)
        })

        mApp?.logEvent("video_from_recycler")
    }

    /**
     * Does nothing once the fragment is detached. Null settings give a generic error whose retry
     * button refetches, while non-null settings show server-supplied texts and a button that opens
     * a URL.
     */
    private fun showError(apiSettings: ApiSettings?) {
        if ( (activity == null) || !isAdded ) {
            return
        }

        if ( apiSettings == null ) {

            // Chooses between the server-error and no-internet text based on current connectivity.
            mScreenMessage.text = getString(if (DeviceInfo.isNetworkAvailable(mApp!!)) {
                R.string.message_server_error
            } else {
                R.string.message_no_internet
            })
            mScreenMessage.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            mScreenMessage.visibility = View.VISIBLE

            mReloadBtn.text = getString(R.string.message_try_again)
            mReloadBtn.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            mReloadBtn.visibility = View.VISIBLE
            mReloadBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    mScreenMessage.visibility = View.GONE
                    mReloadBtn.visibility = View.GONE
                    // showError(null) is reached only while page is 1, so this retry brings the
                    // full-screen loader back.
                    fetchNews()
                }

            })
        } else {
            mScreenMessage.text = apiSettings.errorMessage
            mScreenMessage.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            mScreenMessage.visibility = View.VISIBLE

            mReloadBtn.text = apiSettings.errorButtonText
            mReloadBtn.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            mReloadBtn.visibility = View.VISIBLE
            mReloadBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(apiSettings.errorButtonActionUrl)))
                    } catch (t: Throwable) {
                        Toast.makeText(activity, R.string.message_error_no_browser,
                                Toast.LENGTH_LONG).show()
                        Crashlytics.logException(t)
                        t.printStackTrace()
                    }
                }

            })

            // The loader is hidden here because this branch can be reached from onResponse, which
            // does not hide it.
            mLoader.visibility = View.GONE
        }
    }

    companion object {
        val TAG: String = VideosFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(): VideosFragment {
            return VideosFragment().apply {
                arguments = Bundle()
            }
        }
    }

}
