/*
 * Exercises the screens reached from the main list: the article screen, the tag list, the comments
 * screen, the gallery, the video and live-stream players and search. Most tests call launchMain
 * first so that the app holds its Remote Config values, latest news and bonus videos, then open a
 * screen with the intent extras it reads (single_news_id, single_news, single_image, news_tag,
 * video_url). articleScreen, playing and webPage read the end state: the article's body or error,
 * the URI handed to the player and the URL loaded into the web view. Tests that stop NewsApiServer
 * or change a server setting restore it in finally.
 */
package com.pelrirel.zadruga

import android.app.Activity
import android.content.Intent
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdView
import com.pelrirel.zadruga.activities.CommentsActivity
import com.pelrirel.zadruga.activities.GalleryActivity
import com.pelrirel.zadruga.activities.NewsActivity
import com.pelrirel.zadruga.activities.NewsListActivity
import com.pelrirel.zadruga.activities.SearchActivity
import com.pelrirel.zadruga.activities.StreamActivity
import com.pelrirel.zadruga.activities.VideoActivity
import com.pelrirel.zadruga.fragments.NewsFragment
import com.pelrirel.zadruga.helpers.MovableLayout
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.helpers.TouchImageView
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.News
import host.HostRunner
import newsapi.NewsApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import kotlin.math.abs

@RunWith(HostRunner::class)
class ScreensTest {

    /**
     * The condition passes for a loaded article as well as for the error state, so callers can
     * check either one.
     */
    private fun articleScreen(intent: Intent): NewsActivity {
        val screen = launch(NewsActivity::class.java, intent)
        idle { screen.findViewById<View>(R.id.scroll_view).visibility == View.VISIBLE || screen.findViewById<View>(R.id.reload_btn).isShown }
        return screen
    }

    /**
     * Opens the article by id only, so NewsActivity has to load it.
     */
    private fun byId(id: Long) = Intent(app, NewsActivity::class.java).putExtra("single_news_id", id)

    /**
     * Null when the player has no player or no media source, i.e. when nothing was handed to
     * ExoPlayer.
     */
    private fun VideoActivity.playing(): String? = findViewById<PlayerView>(R.id.player_view).player?.mediaSource?.uri?.toString()

    /**
     * Robolectric's shadow records only loadUrl here; HTML given through loadData shows up in
     * lastLoadData instead.
     */
    private fun VideoActivity.webPage(): String? = shadowOf(findViewById<WebView>(R.id.video_webview)).lastLoadedUrl

    @Test
    fun articleLoadedByIdShowsItsWholePage() {
        launchMain()
        // The article is fetched directly so the screen can be compared with it field by field.
        val news = article(1023)
        val screen = articleScreen(byId(1023))
        assertEquals(news.title, screen.text(R.id.news_title))
        assertEquals(news.getIntro(), screen.text(R.id.news_description))
        assertTrue(screen.text(R.id.news_info).startsWith(app.getDisplaySource(news.source) + " | "))
        // Article 1023 has three comments, and the count ends the info line.
        assertTrue(screen.text(R.id.news_info).endsWith(" | Komentari (3)"))

        // The parts as paragraphs, the intro not twice, quotes in italic.
        val text = screen.findViewById<LinearLayout>(R.id.news_text_layout)
        // Buttons carry an icon, paragraphs don't.
        val paragraphs = (0 until text.childCount).map { text.getChildAt(it) }.filter { it.javaClass == AppCompatTextView::class.java }
            .map { it as AppCompatTextView }.filter { it.compoundDrawables[0] == null }
        // The intro is already shown as the description, so it is left out of the paragraphs.
        val parts = news.getArticleParts().filter { it != news.getIntro() }
        assertEquals(parts, paragraphs.take(parts.size).map { it.text.toString() })
        paragraphs.take(parts.size).forEach {
            // Each paragraph's typeface follows Utils.isQuote: italic for quotes, regular for
            // everything else.
            assertEquals(if (Utils.isQuote(it.text.toString())) Utils.getTypeface(app, "typeface_italic") else Utils.getTypeface(app, "typeface_regular"), it.typeface)
        }
        assertTrue(text.shows(app.getString(R.string.message_watch_gallery).uppercase()))
        assertTrue(text.shows(app.getString(R.string.label_video)))
        assertTrue(text.shows("Glasajte za svog favorita svake večeri od 20h!"))
        assertTrue(text.shows("Pratite nas na Instagramu") && text.shows("Lajkujte našu stranicu"))

        screen.findViewById<View>(R.id.news_image).performClick()
        // Tapping the main image opens the gallery on that single image.
        assertTrue(screen.nextStarted().getBooleanExtra("single_image", false))
        val topics = screen.findViewById<LinearLayout>(R.id.topics_layout)
        // Topics leave out the app's own tag; the first topic is tags[1], so in this article
        // tags[0] is that tag.
        assertEquals(news.tags.filter { it != "zadruga" }, (0 until topics.childCount).map { (topics.getChildAt(it) as android.widget.TextView).text.toString() })
        topics.getChildAt(0).performClick()
        assertEquals(news.tags[1], screen.nextStarted().getStringExtra("news_tag"))
        val latest = screen.findViewById<LinearLayout>(R.id.latest_news_layout)
        // One card for each of app.latestNews, which is why launchMain runs first.
        assertEquals(app.latestNews.size, latest.childCount)
        latest.getChildAt(0).findViewById<View>(R.id.news_card_view).performClick()
        assertEquals(app.latestNews.first().id, screen.nextStarted().getLongExtra("single_news_id", 0))

        screen.findViewById<View>(R.id.news_share).performClick()
        // The share goes through a chooser; the text is the link, a blank line and the share
        // message.
        assertEquals(news.link + "\n\n" + app.getString(R.string.app_share_message),
            screen.nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        screen.findViewById<View>(R.id.news_full_story).performClick()
        assertEquals(news.link, screen.nextStarted().dataString)

        // Comments: two shown with a divider, the rest behind "all comments" and the button.
        assertEquals(3, screen.findViewById<LinearLayout>(R.id.all_comments).childCount)
        assertTrue(screen.findViewById<View>(R.id.all_comments_btn).isShown)
        screen.findViewById<View>(R.id.fab).performClick()
        assertEquals(CommentsActivity::class.java.name, screen.nextStarted().component!!.className)
    }

    @Test
    fun articleButtonsOpenTheGalleryTheVideoAndTheBonusVideo() {
        launchMain()
        fun NewsActivity.part(found: (View) -> Boolean): View {
            val text = findViewById<LinearLayout>(R.id.news_text_layout)
            // Throws if no child matches, so the article must contain the button.
            return (0 until text.childCount).map { text.getChildAt(it) }.first(found)
        }
        // Buttons are matched by their uppercased labels.
        fun button(label: Int) = { view: View -> view is AppCompatTextView && view.text.toString() == app.getString(label).uppercase() }

        val screen = articleScreen(byId(1023))
        screen.part(button(R.string.message_watch_gallery)).performClick()
        val gallery = screen.nextStarted()
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        // The extra defaults to true in this read, so false proves it was set explicitly.
        assertFalse(gallery.getBooleanExtra("single_image", true))

        // The bonus video is the child holding a video_header, and it plays one of
        // app.bonusVideos.
        screen.part { it.findViewById<View>(R.id.video_header) != null }.performClick()
        val bonus = screen.nextStarted().getStringExtra("video_url")
        assertTrue(app.bonusVideos.any { it.link == bonus })

        val withVideo = articleScreen(byId(1004))
        withVideo.part(button(R.string.message_watch_video)).performClick()
        // Article 1004 has its own video, and its first one is played.
        assertEquals(article(1004).videos[0], withVideo.nextStarted().getStringExtra("video_url"))
    }

    @Test
    fun articleGivenWholeShowsWithoutLoadingAndAnUnknownIdFallsBackToTheCache() {
        val news = article(1005)
        // With the server down, only data inside the intent or the app's cache can be shown.
        NewsApiServer.stop()
        try {
            val given = articleScreen(Intent(app, NewsActivity::class.java).putExtra("single_news", news))
            assertEquals(news.title, given.text(R.id.news_title))
            // Without parts, the intro is the body, however long.
            val intro = "Uvod bez delova teksta. ".repeat(8)
            // A News with no parts and a description eight sentences long.
            val bare = articleScreen(Intent(app, NewsActivity::class.java).putExtra("single_news", News().apply { id = 998; title = "Bez delova"; source = "zvezde"; description = intro }))
            assertTrue(bare.findViewById<LinearLayout>(R.id.news_text_layout).shows(intro))

            // The unknown id with no cache ends in the error and the retry button, which
            // articleScreen also accepts.
            val unknown = articleScreen(byId(999))
            assertEquals(app.getString(R.string.message_server_error), unknown.text(R.id.screen_message))
            assertTrue(unknown.findViewById<View>(R.id.reload_btn).isShown)

            // Once the id is in app.latestNews, the same request is answered from it.
            app.latestNews.add(News().apply { id = 999; title = "Sačuvana vest"; source = "zvezde" })
            val cached = articleScreen(byId(999))
            assertEquals("Sačuvana vest", cached.text(R.id.news_title))
        } finally {
            // Restores the server for later tests, even after a failure.
            HostRunner.server()
        }
    }

    @Test
    fun postingACommentOnTheArticleChecksItAndShowsItInPlace() {
        launchMain()
        val screen = articleScreen(byId(1005))
        val root = screen.window.decorView
        screen.findViewById<AppCompatEditText>(R.id.comment_username).setText("Al")
        screen.findViewById<AppCompatEditText>(R.id.comment_message).setText("Bravo, samo tako")
        screen.findViewById<View>(R.id.comment_send).performClick()
        // Al is rejected as a name and triggers the name warning before any post is made.
        idle { root.shows(app.getString(R.string.message_warning_comments_name)) }
        // The spaces around the name do not stop the post; the stored name is the trimmed Ana.
        screen.findViewById<AppCompatEditText>(R.id.comment_username).setText(" Ana ")
        // Bra is rejected as a message and gets its own warning.
        screen.findViewById<AppCompatEditText>(R.id.comment_message).setText("Bra ")
        screen.findViewById<View>(R.id.comment_send).performClick()
        idle { root.shows(app.getString(R.string.message_warning_comments_text)) }

        screen.findViewById<AppCompatEditText>(R.id.comment_message).setText("Bravo, samo tako [::] 10/10")
        screen.findViewById<View>(R.id.comment_send).performClick()
        val comments = screen.findViewById<LinearLayout>(R.id.all_comments)
        idle { comments.shows("Bravo, samo tako [::] 10/10") }
        assertEquals("Ana", SettingsManager.getMyUsername(app))
        assertTrue(SettingsManager.getMyComments(app).contains("1005"))
        // The server stores name, message and more joined by [::]; the message is kept whole even
        // though it contains the separator.
        assertTrue(HostRunner.server().comments(1005)!!.any { it.startsWith("Ana[::]Bravo, samo tako [::] 10/10[::]") })
        val opened = screen.nextStarted()
        // After the post, the next activity started carries comment_posted.
        assertTrue(opened.getBooleanExtra("comment_posted", false))
    }

    @Test
    fun longPressOnShareReportsTheArticleInTheDebugBuild() {
        val screen = articleScreen(byId(1003))
        // A long press reports the article through DataService.reportIssue, so the server sees id
        // 1003.
        screen.findViewById<View>(R.id.news_share).performLongClick()
        idle { HostRunner.server().reports.contains("1003") }
    }

    @Test
    fun tagListShowsTheTagsNewsAndClosesWithoutATag() {
        // Recreated twice, as by two rotations, the screen still holds one list.
        val controller = Robolectric.buildActivity(NewsListActivity::class.java, Intent(app, NewsListActivity::class.java).putExtra("news_tag", "finale")).setup()
        // A second NewsFragment after the recreations would mean a duplicated list.
        controller.recreate().recreate()
        val screen = controller.get()
        // The header is the tag in upper case.
        assertEquals("FINALE", screen.text(R.id.header_title))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("event action_newslistactivity_ ") })
        assertEquals(1, screen.supportFragmentManager.fragments.count { it is NewsFragment })
        val list = screen.findViewById<RecyclerView>(R.id.news_recycler_view)
        idle { list.adapter!!.itemCount > 0 }
        assertTrue(list.news().all { it.tags.contains("finale") })

        // Without a news_tag extra the screen finishes at once.
        assertTrue(launch(NewsListActivity::class.java).isFinishing)
    }

    @Test
    fun commentsScreenListsRefreshesAndPostsComments() {
        val news = article(1024)
        val screen = launch(CommentsActivity::class.java, Intent(app, CommentsActivity::class.java).putExtra("single_news", news))
        val comments = screen.findViewById<LinearLayout>(R.id.all_comments)
        // n comments with dividers between them: 2n - 1 children.
        assertEquals(news.simpleComments.size * 2 - 1, comments.childCount)
        assertEquals(news.title, screen.text(R.id.comments_news_title))

        // A warning moves the footer up while it shows.
        val footer = screen.findViewById<View>(R.id.comments_footer).parent as MovableLayout
        screen.findViewById<View>(R.id.comment_send).performClick()
        // Half a second is enough for the warning to be on screen and the footer to have moved up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(screen.window.decorView.shows(app.getString(R.string.message_warning_comments_name)))
        assertTrue(footer.translationY < 0)
        // After five seconds the warning is gone and the footer is back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(0f, footer.translationY)

        screen.findViewById<AppCompatEditText>(R.id.comment_username).setText("Mira")
        // The message may hold the separator.
        screen.findViewById<AppCompatEditText>(R.id.comment_message).setText("Navijam [::] do kraja!!")
        screen.findViewById<View>(R.id.comment_send).performClick()
        idle { comments.shows("Navijam [::] do kraja!!") }
        // A post sets RESULT_OK for the caller and hides the footer.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.comments_footer).visibility)

        // Pull to refresh: the server's list again, with the new comment.
        comments.removeAllViews()
        screen.findViewById<SwipeRefreshLayout>(R.id.comments_swipe_refresh_listener).pull()
        // One comment more than before gives (n + 1) × 2 - 1 children.
        idle { comments.childCount == (news.simpleComments.size + 1) * 2 - 1 }

        // Without comments at first, a refresh shows those posted meanwhile.
        val empty = launch(CommentsActivity::class.java, Intent(app, CommentsActivity::class.java).putExtra("single_news", article(1001)))
        // Posted on the server behind the screen's back; only the refresh can show it.
        postComment(1001, "Vesna", "Prvi komentar!")
        empty.findViewById<SwipeRefreshLayout>(R.id.comments_swipe_refresh_listener).pull()
        idle { empty.findViewById<View>(R.id.all_comments).shows("Prvi komentar!") }
        assertFalse(empty.findViewById<View>(R.id.no_comments_msg).isShown)
    }

    @Test
    fun aFailedPostLetsTheUserSendAgain() {
        val screen = launch(CommentsActivity::class.java, Intent(app, CommentsActivity::class.java).putExtra("single_news", article(1024)))
        // The server goes down after the screen has loaded, so only the post fails.
        NewsApiServer.stop()
        try {
            screen.findViewById<AppCompatEditText>(R.id.comment_username).setText("Mira")
            screen.findViewById<AppCompatEditText>(R.id.comment_message).setText("Navijam do kraja!")
            screen.findViewById<View>(R.id.comment_send).performClick()
            idle { screen.window.decorView.shows(app.getString(R.string.message_error_sending_comment)) }
            // After the failure the send button is usable again, so the user can retry.
            assertTrue(screen.findViewById<View>(R.id.comment_send).isEnabled && screen.findViewById<View>(R.id.comment_send).isShown)
        } finally {
            HostRunner.server()
        }
    }

    @Test
    fun longPressThenYesDeletesACommentOnTheServer() {
        val news = article(1024)
        val screen = launch(CommentsActivity::class.java, Intent(app, CommentsActivity::class.java).putExtra("single_news", news))
        val comments = screen.findViewById<LinearLayout>(R.id.all_comments)
        comments.getChildAt(0).performLongClick()
        // -1 is the positive button, the yes of the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick()
        // An alpha of 0.2 marks a deleted comment in the list.
        idle { comments.getChildAt(0).alpha == 0.2f }
        assertFalse(HostRunner.server().comments(1024)!!.contains(news.simpleComments[0]))

        // Deleted already: the server answers 404 and the comment stays as it is.
        comments.getChildAt(0).alpha = 1f
        comments.getChildAt(0).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick()
        // The second delete gets a 404 and shows this toast instead of dimming the row.
        idle { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "ERROR deleteComment()" }
        assertEquals(1f, comments.getChildAt(0).alpha)
    }

    @Test
    fun galleryCountsThePagesSharesAndZooms() {
        val news = article(1023)
        val gallery = launch(GalleryActivity::class.java, Intent(app, GalleryActivity::class.java).putExtra("single_news", news))
        val pager = gallery.findViewById<ViewPager>(R.id.view_pager)
        // Pages are counted from 1: item 2 shows 3 / 4.
        assertEquals("1 / 4", gallery.text(R.id.pagination))
        pager.setCurrentItem(2, false)
        idle { true }
        assertEquals("3 / 4", gallery.text(R.id.pagination))

        // The shown page is the pager child whose left edge sits at the pager's scroll position.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { pager.adapter!!.isViewFromObject(it, it) && it.left == pager.scrollX }
        page.findViewById<View>(R.id.gallery_image_share).performClick()
        val shared = gallery.nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared subject is the address of the image on that page.
        assertEquals(news.images[2], shared.getStringExtra(Intent.EXTRA_SUBJECT))

        // The loaded image, not the placeholder, shows fitted and centred: it fills the width or the height.
        val image = page.findViewById<TouchImageView>(R.id.gallery_image_view)
        // Only the loaded image, not the placeholder, has the size the fit is checked against.
        idle { image.drawable.javaClass.simpleName == "PicassoDrawable" }
        // The drawable's bounds mapped through imageMatrix give where the image is drawn in the
        // view.
        val shown = RectF(image.drawable.bounds).also { image.imageMatrix.mapRect(it) }
        assertEquals(image.width / 2f, shown.centerX(), 0.5f)
        assertEquals(image.height / 2f, shown.centerY(), 0.5f)
        // TouchImageView.fit uses ScaleToFit.CENTER, so one side fills the view and the other is
        // centred.
        assertTrue(abs(shown.width() - image.width) < 0.5f || abs(shown.height() - image.height) < 0.5f)

        // Two fingers moving apart zoom in, up to four times the fitted size.
        val fitted = FloatArray(9).also { image.imageMatrix.getValues(it) }[Matrix.MSCALE_X]
        // The fingers move from 200 to 2000 px apart, a factor of 10; onScale caps the total at
        // MAX_SCALE, so the scale becomes 4 times the fitted one.
        pinch(image, 200f, 2000f)
        val values = FloatArray(9).also { image.imageMatrix.getValues(it) }
        assertEquals(4 * fitted, values[Matrix.MSCALE_X], 0.01f)

        val single = launch(GalleryActivity::class.java, Intent(app, GalleryActivity::class.java).putExtra("single_news", article(1023)).putExtra("single_image", true))
        // With single_image, the gallery shows one page and hides its page counter.
        assertEquals(1, single.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(View.GONE, single.findViewById<View>(R.id.pagination).visibility)
    }

    private fun pinch(view: View, from: Float, to: Float) {
        // Every event shares the down time of the gesture, as one gesture must.
        val time = SystemClock.uptimeMillis()
        // Pointers sit at y 200 and spread around x 200: a spread of 200 puts them at 100 and 300,
        // a spread of 2000 at -800 and 1200.
        fun event(action: Int, spread: Float, pointers: Int) = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, pointers,
            Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(pointers) { MotionEvent.PointerCoords().apply { x = 200f + (if (it == 0) -spread else spread) / 2; y = 200f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
        // The second finger goes down as pointer index 1, which is what starts the scale gesture.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, 2))
        // Ten moves in equal steps; step 5 spreads 1100 apart.
        for (step in 1..10) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, 2))
        // Lifting pointer 1 and then the first finger ends the gesture.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, 2))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, 1))
    }

    @Test
    fun videoScreenPicksThePlayerTheWebViewOrThePagesOwnAddress() {
        fun video(link: String) = launch(VideoActivity::class.java, Intent(app, VideoActivity::class.java).putExtra("video_url", link))
        // A plain mp4 address goes straight to the player.
        assertEquals("http://video.feedhost.example/media/1.mp4", video("http://video.feedhost.example/media/1.mp4").playing())
        val hls = video("http://stream.feedhost.example/vod/1.m3u8")
        // An m3u8 address gets an HLS media source.
        assertTrue(hls.findViewById<PlayerView>(R.id.player_view).player!!.mediaSource is HlsMediaSource)
        // A YouTube embed address goes into the web view unchanged.
        assertEquals("http://www.youtube.com/embed/zadruga1", video("http://www.youtube.com/embed/zadruga1").webPage())

        // launchMain loads the Remote Config regexes that VideoBurglar uses for the video pages.
        launchMain()
        val page = video("http://video.feedhost.example/video/2.html")
        idle { page.playing() != null }
        // The regex's group 1 on page 2 gives the mp4 address that the player gets.
        assertEquals("http://video.feedhost.example/media/2.mp4", page.playing())
        // A dailymotion address that the page gives plays in a frame.
        val embedded = shadowOf(video("http://video.feedhost.example/video/4.html").findViewById<WebView>(R.id.video_webview))
        idle { embedded.lastLoadData != null }
        // Page 4 gives a dailymotion address, which goes into HTML loaded with loadData rather
        // than loadUrl.
        assertTrue(embedded.lastLoadData.data.contains("src=\"http://dailymotion.feedhost.example/embed/video/4\""))
        val plain = video("http://www.newsportal.example/vest/1001")
        idle { plain.webPage() != null }
        // No regex applies to this link, so VideoBurglar returns it unchanged and the web view
        // loads it as it is.
        assertEquals("http://www.newsportal.example/vest/1001", plain.webPage())
    }

    @Test
    fun videoScreenOpensItsArticleAndCloses() {
        val news = article(1004)
        val screen = launch(VideoActivity::class.java, Intent(app, VideoActivity::class.java)
            .putExtra("video_url", "http://video.feedhost.example/media/1.mp4").putExtra("single_news", news))
        screen.findViewById<View>(R.id.article_btn).performClick()
        // The article button passes the article it was given back as single_news.
        assertEquals(news.id, screen.nextStarted().getParcelableExtra<News>("single_news")!!.id)
        screen.findViewById<View>(R.id.close).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withAdsEveryFourthVideoWaitsForTheRewardedAdThenPlays() {
        val server = HostRunner.server()
        // Turned on before launchMain, so the list is built with ad rows.
        server.setting("adsEnabled", true)
        try {
            val adRow = launchMain().list(1).row(2) as android.view.ViewGroup
            // Row 2 of the news list holds a banner ad.
            assertTrue((0 until adRow.childCount).any { adRow.getChildAt(it) is AdView })
            // At 3, this video is the fourth, the one that asks for a rewarded ad first.
            app.rewardedAdsCounter = 3
            val screen = launch(VideoActivity::class.java, Intent(app, VideoActivity::class.java).putExtra("video_url", "http://video.feedhost.example/media/3.mp4"))
            idle { screen.playing() != null }
            // The failed rewarded ad took its count back.
            assertEquals(3, app.rewardedAdsCounter)
            // After the failed reward the video still plays, with the banner container shown.
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ad_view_container).visibility)
        } finally {
            // Ads are turned off again for the other tests.
            server.setting("adsEnabled", false)
        }
    }

    @Test
    fun liveStreamPlaysTheFoundStreamElseTheYouTubeOne() {
        app.streamUrl = "http://stream.feedhost.example/live/zadruga.m3u8"
        // StreamActivity puts a non-empty streamUrl in video_url, and the m3u8 address goes to the
        // player.
        assertEquals(app.streamUrl, launch(StreamActivity::class.java).playing())
        // With streamUrl empty, StreamActivity falls back to the YouTube address, which goes into
        // the web view.
        app.streamUrl = ""
        app.streamYouTubeUrl = "http://www.youtube.com/embed/live_stream?channel=zadruga"
        assertEquals(app.streamYouTubeUrl, launch(StreamActivity::class.java).webPage())
    }

    @Test
    fun searchScreenOpensWithItsLayout() {
        val screen = launch(SearchActivity::class.java)
        assertFalse(screen.isFinishing)
        // The content view holds only the search layout.
        assertEquals(1, screen.findViewById<android.view.ViewGroup>(android.R.id.content).childCount)
    }
}
