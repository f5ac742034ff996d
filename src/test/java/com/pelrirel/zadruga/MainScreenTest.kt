/*
 * Drives MainActivity and its five tabs on the JVM: the start counter, location and Remote Config
 * defaults, back navigation, the offline screen, news paging and layouts, the cached first page,
 * the server-disabled message, the rating dialog and the popular, comments, video, settings and
 * live-stream features. Each test launches the screen, then asserts on views, on the intents it
 * starts, on fields of app and on the preferences file. Tests that stop NewsApiServer or change a
 * server setting put it back in a finally block, so the next test starts against the default
 * server.
 */
package com.pelrirel.zadruga

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.pelrirel.zadruga.activities.MainActivity
import com.pelrirel.zadruga.activities.StreamActivity
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.models.pojo.CommentData
import com.pelrirel.zadruga.services.CommentsAdapter
import host.HostRunner
import newsapi.NewsApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(HostRunner::class)
class MainScreenTest {
    /**
     * A getter, so each read fetches the preferences again; the app keeps app_on_counter, lat_lng
     * and app_rated in this same file.
     */
    private val prefs get() = app.getSharedPreferences("com.pelrirel.zadruga", Context.MODE_PRIVATE)

    @Test
    fun launchCountsTheStartLocatesTheUserAndOpensTheFiveTabsOnNews() {
        val main = launch(MainActivity::class.java)
        assertEquals(app.getString(R.string.message_loading), main.text(R.id.screen_message))
        // The counter and the latitude are read only after both the location and all five tabs are
        // in place, so the startup work has finished.
        idle { app.location != null && main.tabs().size == 5 }
        // One launch leaves the counter at 1, so each start adds exactly one.
        assertEquals(1, prefs.getInt("app_on_counter", 0))
        assertEquals(44.8125, app.location!!.latitude, 1e-9)

        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        val titles = (0 until 5).map { tabs.getTabAt(it)!!.customView!!.findViewById<AppCompatTextView>(R.id.tab_title) }
        assertEquals(listOf("POSTAVKE", "VESTI", "KOMENTARI", "POPULARNO", "VIDEO"), titles.map { it.text.toString() })
        // The settings tab at index 0 hides its title, and the next line checks that it shows an
        // icon instead.
        assertEquals(View.GONE, titles[0].visibility)
        assertNotNull(tabs.getTabAt(0)!!.customView!!.findViewById<android.widget.ImageView>(R.id.tab_icon).drawable)
        // Index 1 is the news tab, the one the pager opens on.
        assertEquals(1, main.findViewById<ViewPager>(R.id.view_pager).currentItem)

        // Remote Config defaults: three sources, all subscribed on the first start, a video regex and the streams.
        assertEquals(setOf("estrada", "rijaliti", "zvezde"), app.sourcesMap.keys)
        // On the first start every source from Remote Config counts as subscribed, not just some
        // of them.
        assertEquals(setOf("estrada", "rijaliti", "zvezde"), SettingsManager.getMySources(app))
        // The regex has one group; VideoBurglar takes group 1 of the match as the video's address.
        assertEquals("<source src=\"([^\"]+)\"", app.getRegex("http://video.feedhost.example/video/1.html"))
        // StreamBurglar tries this set; with one entry, that URL is the only stream it can find.
        assertEquals(setOf("http://stream.feedhost.example/live/zadruga.m3u8"), app.streamUrls)
        assertTrue(app.streamYouTubeUrl.contains("youtube.com"))

        val website = main.findViewById<AppCompatTextView>(R.id.website_url)
        assertEquals(View.VISIBLE, website.visibility)
        website.performClick()
        // The website link starts an intent whose data is the portal address.
        assertEquals("http://www.newsportal.example", main.nextStarted().dataString)
    }

    /**
     * Back moves one tab toward index 1, from either side, and only on index 1 does it finish the
     * activity.
     */
    @Test
    fun backStepsTowardsTheNewsTabBeforeLeaving() {
        val main = launchMain()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // Example: from 3, two presses give 2 and then 1.
        pager.currentItem = 3
        main.onBackPressed()
        assertEquals(2, pager.currentItem)
        main.onBackPressed()
        assertEquals(1, pager.currentItem)
        // From the settings tab, back also goes to the news tab and does not leave.
        pager.currentItem = 0
        main.onBackPressed()
        assertEquals(1, pager.currentItem)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /**
     * With no active network, DeviceInfo.isNetworkAvailable sees a null activeNetworkInfo and
     * returns false.
     */
    @Test
    fun withoutANetworkTheScreenOffersToTryAgain() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The real network info is kept so it can be restored before the retry.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(app.getString(R.string.message_no_internet), main.text(R.id.screen_message))
        assertEquals(app.getString(R.string.message_try_again), main.text(R.id.reload_btn))
        // Without tabs yet, back leaves.
        val left = launch(MainActivity::class.java)
        left.onBackPressed()
        assertTrue(left.isFinishing)

        // Only after the network is restored can the retry reach the server.
        connectivity.setActiveNetworkInfo(network)
        main.findViewById<View>(R.id.reload_btn).performClick()
        // The condition asks for a different activity instance in the controller, so the retry is
        // expected to recreate the screen rather than fill in the old one.
        idle { controller.get() !== main && controller.get().tabs().size == 5 }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun newsTabPagesRefreshesAndOpensArticles() {
        val main = launchMain()
        val list = main.list(1)
        assertEquals(20, list.adapter!!.itemCount)
        // The first page comes newest first.
        assertEquals(list.news().sortedByDescending { it.date }, list.news())

        // The headline layout: every sixth row, and recommended rows past the second.
        val recommended = (2 until 20).first { it % 6 != 0 && list.news()[it].recommended == true }
        val plain = (1 until 20).first { it % 6 != 0 && list.news()[it].recommended != true }
        assertTrue(list.headline(0) && list.headline(6) && list.headline(recommended))
        assertFalse(list.headline(plain))

        // Reaching row 10 of 20 is expected to load the next page of 20, giving 40.
        list.row(10)
        idle { list.adapter!!.itemCount == 40 }

        // Pulling to refresh drops the extra pages and goes back to a single page of 20.
        main.tabs()[1].view!!.findViewById<SwipeRefreshLayout>(R.id.news_swipe_refresh_layout).pull()
        idle { list.adapter!!.itemCount == 20 }

        val first = list.news()[0]
        list.row(0).performClick()
        // The article is opened by id only, through single_news_id.
        assertEquals(first.id, main.nextStarted().getLongExtra("single_news_id", 0))
    }

    @Test
    @Config(qualifiers = "w700dp-h1000dp")
    fun onALargeScreenTheHeadlineSlotsTakeTheRegularRow() {
        val list = launchMain().list(1)
        assertFalse(list.headline(0) || list.headline(6))
    }

    @Test
    fun theStoredLocationServesUntilEveryFiftiethStart() {
        // The startup task must finish first, or its result could overwrite the location this test
        // sets.
        idle { app.location != null }
        // With a stored lat_lng and a count of 10, the task uses the stored point and fetches
        // nothing.
        prefs.edit().putString("lat_lng", "45.25,19.85").putInt("app_on_counter", 10).commit()
        SettingsManager.StartupLocationTask(app).run()
        assertEquals(45.25, app.location!!.latitude, 1e-9)
        // At 49 the task raises the count to 50 and, as a multiple of 50, looks the location up
        // again, replacing 45.25 with the freshly found latitude.
        prefs.edit().putInt("app_on_counter", 49).commit()
        SettingsManager.StartupLocationTask(app).run()
        assertEquals(50, prefs.getInt("app_on_counter", 0))
        assertEquals(44.8125, app.location!!.latitude, 1e-9)
    }

    @Test
    fun aFailedFirstPageShowsTheCachedPageElseTheErrorWithRetry() {
        // The first article of a live page is saved as the cached page before the server is
        // stopped.
        val cached = listOf(launchMain().list(1).news()[0])
        SettingsManager.setLatestNews(app, Gson().toJson(cached))
        // From here requests fail, so the first page can only come from the cache.
        NewsApiServer.stop()
        try {
            val main = launch(MainActivity::class.java)
            idle { main.tabs().size == 5 && main.list(1).adapter!!.itemCount == 1 }
            assertEquals(cached[0].id, main.list(1).news()[0].id)

            // With the cache cleared, the news tab shows the server error and a retry button
            // instead.
            SettingsManager.setLatestNews(app, "")
            val bare = launch(MainActivity::class.java)
            idle { bare.tabs().size == 5 && bare.tabs()[1].view!!.findViewById<View>(R.id.reload_btn).visibility == View.VISIBLE }
            val news = bare.tabs()[1].view!!
            assertEquals(app.getString(R.string.message_server_error), news.findViewById<AppCompatTextView>(R.id.screen_message).text.toString())
            // HostRunner.server() is called before the retry, which then expects a full page of
            // 20.
            HostRunner.server()
            news.findViewById<View>(R.id.reload_btn).performClick()
            idle { bare.list(1).adapter!!.itemCount == 20 }
        } finally {
            // Called again in finally so that later tests get a server even when an assertion
            // above fails.
            HostRunner.server()
        }
    }

    @Test
    fun disabledSettingsShowTheServersMessageAndAction() {
        val server = HostRunner.server()
        // With enabled set to false, the news tab shows the server's own message and button text
        // and leaves the list empty.
        server.setting("enabled", false)
        try {
            val main = launch(MainActivity::class.java)
            idle { main.tabs().size == 5 && main.tabs()[1].view!!.findViewById<View>(R.id.reload_btn).visibility == View.VISIBLE }
            val news = main.tabs()[1].view!!
            assertEquals(server.setting("errorMessage"), news.findViewById<AppCompatTextView>(R.id.screen_message).text.toString())
            val action = news.findViewById<android.widget.TextView>(R.id.reload_btn)
            assertEquals(server.setting("errorButtonText"), action.text.toString())
            assertEquals(0, main.list(1).adapter!!.itemCount)
            action.performClick()
            // The action button opens the server's URL instead of retrying.
            assertEquals(server.setting("errorButtonActionUrl"), main.nextStarted().dataString)
        } finally {
            // Restored so that the remaining tests see the setting enabled again.
            server.setting("enabled", true)
        }
    }

    @Test
    fun fetchingPageFiveAsksOnceForARating() {
        val main = launchMain()
        val list = main.list(1)
        // Each pass reaches the row 10 before the end, expecting 40, 60, 80 and then 100 rows; the
        // rating dialog is expected after the fifth page.
        for (pages in 2..5) {
            list.row(list.adapter!!.itemCount - 10)
            idle { list.adapter!!.itemCount == minOf(pages * 20, 101) }
        }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // -3, -2 and -1 are the neutral, negative and positive buttons of DialogInterface.
        assertEquals(app.getString(R.string.rate_app_dialog_neutral_btn), dialog.getButton(-3).text.toString())
        assertEquals(app.getString(R.string.rate_app_dialog_negative_btn), dialog.getButton(-2).text.toString())
        // Accepting opens the store page, stores app_rated and clears showRateDialog, so the
        // dialog is not offered again.
        dialog.getButton(-1).performClick()
        idle { true }
        assertEquals("market://details?id=com.pelrirel.zadruga", main.nextStarted().dataString)
        assertTrue(prefs.getBoolean("app_rated", false))
        assertFalse(app.showRateDialog)
    }

    @Test
    fun popularTabListsTheMostVisitedWhenItFirstShows() {
        // Index 3 is the popular tab; its first page is sorted by visits, highest first.
        val list = launchMain().open(3)
        assertEquals(20, list.adapter!!.itemCount)
        assertEquals(list.news().sortedByDescending { it.visits }, list.news())
    }

    @Test
    fun aStreamThatAnswersOffersToWatchLive() {
        val main = launchMain()
        val button = main.tabs()[1].view!!.findViewById<MaterialButton>(R.id.bottom_btn)
        // The button only becomes visible once a stream has answered.
        idle { button.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.label_watch_live), button.text.toString())
        assertEquals("http://stream.feedhost.example/live/zadruga.m3u8", app.streamUrl)
        button.performClick()
        // StreamActivity then passes app.streamUrl on as video_url.
        assertEquals(StreamActivity::class.java.name, main.nextStarted().component!!.className)
    }

    @Test
    fun commentsTabListsTheLatestCommentsAndSwitchesToMine() {
        val main = launchMain()
        val list = main.open(2)
        // rows is read once; the checks below rely on the adapter changing this same list object
        // rather than replacing it.
        val rows = (list.adapter as CommentsAdapter).commentsList!!
        assertEquals(rows.sortedByDescending { it.date }, rows)
        val row = list.row(0)
        assertEquals(rows[0].news.title, row.findViewById<AppCompatTextView>(R.id.comment_news_title).text.toString())
        row.findViewById<View>(R.id.comment_reply).performClick()
        // Reply passes the whole article as a Parcelable, while tapping the title passes only its
        // id.
        assertEquals(rows[0].news.id, main.nextStarted().getParcelableExtra<com.pelrirel.zadruga.models.News>("single_news")!!.id)
        row.findViewById<View>(R.id.comment_news_title).performClick()
        assertEquals(rows[0].news.id, main.nextStarted().getLongExtra("single_news_id", 0))

        val firstPage = rows.size
        // Reaching the row LIMIT from the end is expected to fetch the next page of comments.
        list.row(firstPage - CommentsAdapter.LIMIT)
        idle { rows.size > firstPage }

        // Mine: an empty page drops the stored ids, then the articles the user commented on. The
        // button names the list it switches to.
        val button = main.tabs()[2].view!!.findViewById<MaterialButton>(R.id.bottom_btn)
        val label = { button.text.toString() }
        assertEquals(app.getString(R.string.label_my_comments), label())
        // 9999 is an id for which the server returns no comments, so the mine list comes back
        // empty.
        SettingsManager.addComment(app, "9999")
        button.performClick()
        assertEquals(app.getString(R.string.label_all_comments), label())
        idle { SettingsManager.getMyComments(app).isEmpty() }
        assertTrue(rows.isEmpty())
        button.performClick()
        assertEquals(app.getString(R.string.label_my_comments), label())
        idle { rows.isNotEmpty() }
        val mine = rows.last().news
        // Once this article's id is stored, the mine list holds only its comments, as many as it
        // has in simpleComments.
        SettingsManager.addComment(app, mine.id.toString())
        button.performClick()
        idle { rows.isNotEmpty() && rows.all { it.news.id == mine.id } }
        assertEquals(mine.simpleComments.size, rows.size)
        // A refresh goes back to every comment, a message that holds the separator whole.
        postComment(mine.id!!, "Vesna", "Ko je bolji [::] on ili ona?")
        // Refreshing leaves mine and goes back to every comment, so the label offers my comments
        // again.
        main.tabs()[2].view!!.findViewById<SwipeRefreshLayout>(R.id.news_swipe_refresh_layout).pull()
        assertEquals(app.getString(R.string.label_my_comments), label())
        idle { rows.map(CommentData::news).distinct().size > 1 && rows.any { it.message == "Ko je bolji [::] on ili ona?" } }
    }

    @Test
    fun videoTabListsVideosAndPlaysTheFirst() {
        val main = launchMain()
        // Index 4 is the video tab; it lists only articles with at least one video.
        val list = main.open(4)
        assertEquals(20, list.adapter!!.itemCount)
        assertTrue(list.news().all { it.videos.isNotEmpty() })
        list.row(0).performClick()
        val intent = main.nextStarted()
        // The first video of the first article goes to the player as video_url.
        assertEquals(list.news()[0].videos[0], intent.getStringExtra("video_url"))
    }

    @Test
    fun settingsTabSwitchesSourcesInAndOutOfTheNewsRequest() {
        val main = launchMain()
        val settings = main.tabs()[0].view!!
        val sources = settings.findViewById<android.widget.LinearLayout>(R.id.settings_sources)
        // Each source row holds one switch; their labels are the display names, in source order.
        val switches = (0 until sources.childCount).map { sources.getChildAt(it).findViewById<SwitchCompat>(R.id.switch_text) }
        assertEquals(listOf("Estrada danas", "Rijaliti plus", "Zvezde online"), switches.map { it.text.toString() })
        assertTrue(switches.all { it.isChecked })

        switches[1].performClick()
        // Turning a source off removes its key from the sources string the news request uses.
        assertFalse(SettingsManager.getMySourcesString(app).contains("rijaliti"))
        val refresh = main.tabs()[1].view!!.findViewById<SwipeRefreshLayout>(R.id.news_swipe_refresh_layout)
        val list = main.list(1)
        refresh.pull()
        // A refresh is needed before the list reflects the new sources.
        idle { list.adapter!!.itemCount == 20 && list.news().none { it.source == "rijaliti" } }
        switches[1].performClick()
        refresh.pull()
        idle { list.adapter!!.itemCount == 20 && list.news().any { it.source == "rijaliti" } }

        settings.findViewById<View>(R.id.settings_privacy_policy_title).performClick()
        val browser = main.nextStarted()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The privacy policy opens in a browser as an ACTION_VIEW intent.
        assertEquals("http://news.example/pravila", browser.dataString)
    }
}
