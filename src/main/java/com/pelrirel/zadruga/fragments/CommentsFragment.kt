/*
 * Shows a paged, newest-first feed of reader comments, built by flattening the comments attached
 * to each news item that a news endpoint returns, with a bottom button that switches to comments
 * on articles the user has commented on. The first time the fragment becomes visible it calls
 * fetchComments; the adapter's load-more callback calls it again for each further page, while
 * swipe-to-refresh and the bottom button reset page to 1, clear the shared list and fetch again.
 * The fragment owns mCommentsList and the adapter only reads it, so every change here is followed
 * by notifyDataSetChanged. Views bound in onCreateView must exist before onActivityCreated and
 * fetchComments touch them.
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
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.crashlytics.android.Crashlytics
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.pelrirel.zadruga.App
import com.pelrirel.zadruga.BaseFragment
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.activities.CommentsActivity
import com.pelrirel.zadruga.activities.NewsActivity
import com.pelrirel.zadruga.helpers.DeviceInfo
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.Data
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.models.pojo.ApiSettings
import com.pelrirel.zadruga.models.pojo.CommentData
import com.pelrirel.zadruga.services.AppNetworkService
import com.pelrirel.zadruga.services.CommentsAdapter
import com.pelrirel.zadruga.services.ServiceGenerator
import com.tuyenmonkey.mkloader.MKLoader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentsFragment : BaseFragment(),
    CommentsAdapter.OnCommentClickListener,
    CommentsAdapter.OnLoadMoreListener,
    CommentsAdapter.OnCommentTitleClickListener {

    /**
     * The same instance is handed to CommentsAdapter, so clearing or appending here changes what
     * the list shows. It stays null until onActivityCreated.
     */
    private var mCommentsList: java.util.ArrayList<CommentData>? = null
    private var mAdapter: CommentsAdapter? = null

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mLoader: MKLoader
    private lateinit var mBottomBtn: MaterialButton
    private lateinit var mScreenMessage: AppCompatTextView
    private lateinit var mReloadBtn: AppCompatButton

    /**
     * Makes sure only the first visible hint starts a fetch. Nothing resets it, so later
     * visibility changes never reload.
     */
    private var initialLoadDone = false
    /**
     * When true, each request adds the stored comment ids under "ids", and the bottom button is
     * labelled with the other list.
     */
    private var showingMyComments = false

    companion object {
        val TAG = CommentsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(): CommentsFragment = CommentsFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_news, container, false)

        //recycler
        mRecyclerView = view.findViewById(R.id.news_recycler_view)
        mSwipeRefreshLayout = view.findViewById(R.id.news_swipe_refresh_layout)
        mLoader = view.findViewById(R.id.loader)
        mBottomBtn = view.findViewById(R.id.bottom_btn)
        mScreenMessage = view.findViewById(R.id.screen_message)
        mReloadBtn = view.findViewById(R.id.reload_btn)
        // Goes back to page 1 of all comments. The refresh spinner is turned off as soon as the
        // request is queued, not when the response arrives, and the full-screen loader takes its
        // place.
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                //reset paging
                page = 1

                // Clearing before the notify keeps stale rows from mixing with the first page that
                // is about to load.
                mCommentsList?.clear()

                showingMyComments = false
                mBottomBtn.text = getString(R.string.label_my_comments)

                mAdapter?.notifyDataSetChanged()

                fetchComments()

                mSwipeRefreshLayout.isRefreshing = false
            }
        })

        return view
    }

    /**
     * Passes the whole News object, whereas onCommentTitleClick passes only its id to
     * NewsActivity.
     */
    override fun onCommentClick(news: News) {
        startActivity(
            Intent(activity, CommentsActivity::class.java)
                .putExtra("single_news", news)
        )

        mApp?.logEvent("reply_from_comments_fragment")
    }

    override fun onCommentTitleClick(news: News) {
        startActivity(
            Intent(activity, NewsActivity::class.java)
                .putExtra("single_news_id", news.id)
        )

        mApp?.logEvent("article_from_comments_fragment")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //recycler
        mCommentsList = java.util.ArrayList()
        // If mApp is null, the application context is cast to App instead.
        mAdapter = CommentsAdapter(mApp ?: (activity!!.applicationContext as App), mCommentsList)
        mAdapter?.apply {
            // A display width of 600 or more sets the adapter's large-screen mode.
            mLargeScreen = DeviceInfo.getDisplayWidth(activity!!) >= 600

            mOnCommentClickListener = this@CommentsFragment
            mOnCommentTitleClickListener = this@CommentsFragment
            mOnLoadMoreListener = this@CommentsFragment
        }

        //bottom button
        mBottomBtn.typeface = Utils.getTypeface(activity!!, "typeface_regular")
        mBottomBtn.text = getString(R.string.label_my_comments)
        mBottomBtn.visibility = View.VISIBLE
        // Switches between every comment and the comments on articles the user commented on,
        // both from page 1, and names the other list.
        mBottomBtn.setOnClickListener {
            showingMyComments = !showingMyComments
            mBottomBtn.text = getString(if (showingMyComments) R.string.label_all_comments else R.string.label_my_comments)
            page = 1
            mCommentsList?.clear()
            mAdapter?.notifyDataSetChanged()
            fetchComments()
        }

        //show RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
    }

    //networking
    private var page = 1
    private fun fetchComments() {
        // Only the first page hides the list behind the loader; later pages are appended below the
        // visible rows.
        if (page == 1) {
            mRecyclerView.visibility = View.GONE
            mLoader.visibility = View.VISIBLE
        }

        val call = ServiceGenerator.createService(AppNetworkService::class.java)
            .fetchNews(
                mApp!!.apiHeaders,
                hashMapOf("t" to "limited", "p" to page.toString(), "tag" to "zadruga", "l" to 20.toString(), "c" to "showbiz", "ct" to "true").apply {
                    if (showingMyComments) put("ids", SettingsManager.getMyCommentsIdsString(mApp!!))
                }
            )

        if (resources.getBoolean(R.bool.debug)) {
            call.request().url().toString()
        }

        call.enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                try {
                    val data: Data? = response.body()

                    if (resources.getBoolean(R.bool.debug)) {
                        val dataString = Gson().toJson(data)
                        Utils.printLogs(TAG, dataString)
                    }

                    if (response.isSuccessful) {
                        var settings: ApiSettings? = data?.settings
                        if (settings != null) {
                            // A response whose settings are disabled shows the server's own error
                            // screen and returns without touching the list or page.
                            if (!settings.enabled) {
                                showError(settings)
                                return
                            }
                        }

                        // Called even when settings is null.
                        mApp?.setApiSettings(settings)

                        var comments = data?.newsList //get comments

                        // Each comment becomes one row paired with its news item; for example, two
                        // articles with 3 and 1 comments give 4 rows.
                        val listData = java.util.ArrayList<CommentData>()

                        if (comments != null) {
                            for (news in comments) {
                                for (c in news.simpleComments) {
                                    listData.add(CommentData(c, news))
                                }
                            }
                        }

                        // Sorting covers only this page, newest first by date.time. Earlier pages
                        // stay above, so the list is ordered by page first and then by date within
                        // each page.
                        if (!listData.isEmpty()) mCommentsList?.addAll(listData.sortedByDescending { it.date.time }) //sort by date

                        //transfer bonus videos to app class
                        mApp?.bonusVideos?.addAll(data?.bonusList2!!)

                        mAdapter?.apply {
                            // More pages are assumed as long as the response held at least one
                            // news item, even if those items had no comments.
                            mMoreNewsAvailable = comments!!.size > 0
                        }
                        mAdapter?.notifyDataSetChanged()

                        //cleanup comments cache if list is empty
                        if (showingMyComments && mCommentsList?.isEmpty() == true) mApp?.let { SettingsManager.cleanMyComments(it) }

                        if (page == 1) {
                            mRecyclerView.visibility = View.VISIBLE
                            mLoader.visibility = View.GONE
                        }

                        // Because page only advances on success, a failed page is requested again
                        // under the same number.
                        page++
                    } else onFailure(call, Exception("fetchNewsWithComments() response.isSuccessful == false"))
                } catch (e: Exception) {
                    // Any exception in the handling above, including the non-null assertions on
                    // body fields, goes to onFailure, so page does not advance.
                    onFailure(call, e)
                }
            }

            // Always hides the loader, but shows the error screen only for page 1. A failure on a
            // later page is only logged, and the rows already loaded stay.
            override fun onFailure(call: Call<Data>, t: Throwable) {
                mLoader.visibility = View.GONE

                mApp?.logEvent("fetch_news_comments_fail")

                if (page == 1) showError(null)

                Crashlytics.logException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Relies on page having been advanced by the last successful response, so this fetch asks for
     * the next page.
     */
    override fun onLoadMore() {
        fetchComments()
    }

    /**
     * Uses the visibility hint from the hosting pager. The first visible call logs TAG as an event
     * and starts the initial load.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser && !initialLoadDone) {
            initialLoadDone = true

            mApp?.logEvent(TAG)

            fetchComments()
        }
    }

    /**
     * Returns early when the fragment is detached. With null settings it picks a no-internet or
     * server-error message and offers a retry of the same page; otherwise it shows the
     * server-supplied text and a button that opens the server-supplied URL.
     */
    private fun showError(settings: ApiSettings?) {
        if (activity == null || !isAdded) return

        if (settings == null) {
            val networkAvailable = DeviceInfo.isNetworkAvailable(mApp!!)
            mScreenMessage.text = getString(if (networkAvailable) R.string.message_server_error else R.string.message_no_internet)
            mScreenMessage.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            mScreenMessage.visibility = View.VISIBLE
            mReloadBtn.text = getString(R.string.message_try_again)
            mReloadBtn.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            mReloadBtn.visibility = View.VISIBLE
            // Setting a new listener replaces the old one, so repeated errors never stack retry
            // handlers. Retry hides the message and fetches the same page again.
            mReloadBtn.setOnClickListener {
                mApp?.logEvent(if (networkAvailable) "server_error_reload" else "no_internet_reload")

                mScreenMessage.visibility = View.GONE
                mReloadBtn.visibility = View.GONE

                fetchComments()
            }
        } else {
            mScreenMessage.text = settings.errorMessage
            mScreenMessage.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            mScreenMessage.visibility = View.VISIBLE
            mReloadBtn.text = settings.errorButtonText
            mReloadBtn.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
            mReloadBtn.visibility = View.VISIBLE
            mReloadBtn.setOnClickListener {
                try {
                    // If no app can handle the view intent, the exception is caught and a
                    // no-browser toast is shown instead.
                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(settings.errorButtonActionUrl)))
                    mApp?.logEvent("error_action")
                } catch (e: Throwable) {
                    Toast.makeText(activity, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    Crashlytics.logException(e)
                    e.printStackTrace()
                }
            }
            // Only this branch hides the loader itself; in the null branch onFailure has already
            // hidden it.
            mLoader.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
