/*
 * Shows one news article and builds its body at run time. The article comes either as a parcelable
 * in the intent or is fetched by id from the server, falling back to mApp.getNews. onCreate leads
 * to displayNews, either at once or from the fetch callback, and displayNews expects currentNews
 * to be set before it fills the views. Around the text it adds in-article and banner ads, media
 * buttons, a bonus video, an advert, social links, topic buttons, a two-comment preview with a
 * comment form, and latest news. Comment screens opened for a result use request code 1024, which
 * onActivityResult checks. adShown and interstitialAd are shared between the interstitial listener
 * and onBackPressed.
 */
package com.pelrirel.zadruga.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.pelrirel.zadruga.BaseActivity
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.fragments.NewsFragment
import com.pelrirel.zadruga.helpers.DeviceInfo
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.Data
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.models.pojo.SocialNetwork
import com.pelrirel.zadruga.services.AppNetworkService
import com.pelrirel.zadruga.services.ServiceGenerator
import com.tuyenmonkey.mkloader.MKLoader

import java.util.HashMap
import java.util.Random

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also listens to scroll changes of the article's NestedScrollView to hide and show the comment
 * button; that listener is registered only when comments are enabled.
 */
class NewsActivity : BaseActivity(), NestedScrollView.OnScrollChangeListener {
    /**
     * The article on screen. It is set in onCreate or by the fetch callbacks, and it is read by
     * the click handlers that open the gallery, video and comment screens, so it must be non-null
     * before displayNews runs.
     */
    private var currentNews: News? = null
    private var newsId: Long? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * True means no interstitial is waiting to be shown. It starts true, turns false when an
     * interstitial loads, and turns true again once onBackPressed shows the ad, so the ad is
     * offered on at most one back press per load.
     */
    private var adShown = true

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        // Entry animation; onBackPressed plays the reverse pair on exit.
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        val extras = intent.extras
        currentNews = extras?.getParcelable("single_news")
        // Bundle.getLong yields 0 when the key is absent, so newsId is null only when the intent
        // carries no extras at all.
        newsId = extras?.getLong("single_news_id")
        // A passed article takes precedence over an id. With neither, nothing is loaded and the
        // screen stays as inflated.
        if (currentNews != null) {
            displayNews()
        } else if (newsId != null) {
            loadNewsFromServer()
        }
    }

    /**
     * Releases the bottom banner's AdView before the activity goes away; the lookup is null-safe.
     */
    override fun onDestroy() {
        findViewById<AdView>(R.id.ad_view_2)?.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The first back press after an interstitial has loaded shows the ad instead of leaving,
        // and the ad's close listener then calls finish. Otherwise the activity closes with the
        // reverse transition, which follows super.onBackPressed so that it applies to this exit.
        if (!adShown && interstitialAd?.isLoaded == true) {
            interstitialAd?.show()
            adShown = true
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1024 is the request code of each startActivityForResult call here. The screen is rebuilt
        // only when the article had fewer than three comments and an id exists. recreate reruns
        // onCreate with the same intent extras.
        if (requestCode == 1024 && resultCode == Activity.RESULT_OK) {
            if (currentNews != null && currentNews!!.simpleComments.size < 3 && newsId != null) {
                recreate()
            }
        }
    }

    override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        // Scrolling down (scrollY growing) hides the comment button. Scrolling up, or a change
        // with equal Y values, shows it again.
        if (oldScrollY < scrollY) {
            if (fab.isShown) {
                fab.hide()
            }
        } else {
            if (!fab.isShown) {
                fab.show()
            }
        }
    }

    /**
     * Asks the server for one article by id through fetchNews. The parameters are t=single, the id
     * as text and the fixed tag. The call runs asynchronously, and Retrofit delivers its callbacks
     * on the main thread, which displayNews needs because it touches views.
     */
    private fun loadNewsFromServer() {
        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val apiParams: MutableMap<String, String> = HashMap()
        apiParams["t"] = "single"
        apiParams["id"] = newsId.toString()
        apiParams["tag"] = "zadruga"
        val call = service.fetchNews(mApp.apiHeaders, apiParams)
        if (resources.getBoolean(R.bool.debug)) {
            call.request().url().toString()
        }
        call.enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                try {
                    val data = response.body()
                    if (resources.getBoolean(R.bool.debug)) {
                        val json = Gson().toJson(data)
                        Utils.printLogs(NewsFragment.TAG, json)
                    }
                    if (response.isSuccessful) {
                        // Only the first article of the list is used. An empty list makes [0]
                        // throw, and the catch below routes that to onFailure and its fallback. A
                        // null list leaves currentNews null, and then nothing is displayed.
                        currentNews = if (data?.newsList != null) data.newsList!![0] else null
                        if (currentNews != null) {
                            displayNews()
                        }
                    } else {
                        // Non-2xx answers take the same fallback path as network errors.
                        onFailure(call, Exception("fetchNews() response.isSuccessful == false"))
                    }
                } catch (t: Exception) {
                    onFailure(call, t)
                }
            }

            // Shared by network errors, bad status codes and parse problems. It tries mApp.getNews
            // for the same id and shows that article. Only when that yields nothing does it show
            // the error screen with a retry button.
            override fun onFailure(call: Call<Data>, t: Throwable) {
                mApp.logEvent("fetch_single_news_fail")
                currentNews = mApp.getNews(newsId)
                if (currentNews != null) {
                    displayNews()
                } else {
                    showLoadError()
                }
                Crashlytics.logException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Picks the message by connectivity: no network gives the no-internet text, otherwise a server
     * error is assumed. isConnected is captured here, so the retry event logged later names the
     * state at failure time, not at the click. Retry hides the message and button, shows the
     * loader and reruns loadNewsFromServer, which can lead back here again.
     */
    private fun showLoadError() {
        val isConnected = DeviceInfo.isNetworkAvailable(this)
        val screenMessage = findViewById<AppCompatTextView>(R.id.screen_message)
        screenMessage.text = getString(if (isConnected) R.string.message_server_error else R.string.message_no_internet)
        screenMessage.typeface = Utils.getTypeface(this, "typeface_regular")
        screenMessage.visibility = View.VISIBLE
        val reloadButton = findViewById<AppCompatButton>(R.id.reload_btn)
        reloadButton.text = getString(R.string.message_try_again)
        reloadButton.typeface = Utils.getTypeface(this, "typeface_regular")
        reloadButton.visibility = View.VISIBLE
        val loaderView = findViewById<MKLoader>(R.id.loader)
        loaderView.visibility = View.GONE
        reloadButton.setOnClickListener {
            mApp.logEvent(if (isConnected) "server_error_reload" else "no_internet_reload")
            screenMessage.visibility = View.GONE
            reloadButton.visibility = View.GONE
            loaderView.visibility = View.VISIBLE
            loadNewsFromServer()
        }
    }

    /**
     * Returns an anchored adaptive banner size for the current orientation, in dp, based on the
     * width of the top ad container. If the container is not laid out yet, its width is 0 and the
     * full screen width is used instead. Example: 1080 px at density 2.75 gives 392.7, which is
     * truncated to 392 dp.
     */
    private fun getAdaptiveBannerSize() : AdSize {
        val manager = windowManager
        val display = manager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adContainer = findViewById<FrameLayout>(R.id.ad_view_1_container)
        var adWidthPixels = adContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    @SuppressLint("RestrictedApi")
    private fun displayNews() {
        val news = currentNews!!
        // Holds the intro only when it was shown above the text. Article parts equal to it are
        // then skipped, and whether it is empty decides if an ad follows the first part.
        var description = ""

        val title = findViewById<AppCompatTextView>(R.id.news_title)
        title.typeface = Utils.getTypeface(this, "typeface_bold")

        val desc = findViewById<AppCompatTextView>(R.id.news_description)
        desc.typeface = Utils.getTypeface(this, "typeface_regular")

        val info = findViewById<AppCompatTextView>(R.id.news_info)
        info.typeface = Utils.getTypeface(this, "typeface_regular")

        val category = findViewById<AppCompatTextView>(R.id.news_subcategory)
        category.typeface = Utils.getTypeface(this, "typeface_bold")

        val fullStory = findViewById<AppCompatTextView>(R.id.news_full_story)
        fullStory.typeface = Utils.getTypeface(this, "typeface_bold")

        category.text = "zadruga".toUpperCase()

        title.text = news.title
        // The intro is shown only when it has 1 to 150 characters. For example, a 200-character
        // intro hides the description view.
        if (news.getIntro().isNotEmpty() && news.getIntro().length <= 150) {
            desc.text = news.getIntro()
            description = news.getIntro()
        } else {
            // a too long intro is not shown and not skipped in the article text
            description = ""
            desc.visibility = View.GONE
        }

        // Both the source icon URL and the display name come from mApp lookups on news.source.
        val sourceUrl = mApp.getSourceIcon(news.source)
        val sourceIcon = findViewById<AppCompatImageView>(R.id.news_source_icon)
        Utils.loadImageUrl(sourceUrl, sourceIcon, false, null)

        val source = mApp.getDisplaySource(news.source)
        // news.date must be non-null here. The info line reads "source | time", and a comment
        // count is appended later when comments are on.
        val time = Utils.formatTime(news.date!!.time)
        info.text = String.format("%s | %s", source, time)

        // Images whose URL contains that host are not loaded, and the image area is hidden. In the
        // other branch, the loader is swapped for the scroll view only when Picasso reports
        // success or error, so the article appears after the image request ends. On error the
        // image area is also removed.
        if (!news.image.contains("http://articlehub.example/")) {
            val imageUrl = Utils.prepareImage(news.image, Utils.LARGE_IMAGE)
            val imageView = findViewById<AppCompatImageView>(R.id.news_image)
            Utils.loadImageUrl(imageUrl, imageView, false, object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    findViewById<MKLoader>(R.id.loader).visibility = View.GONE
                    findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
                }

                override fun onError() {
                    findViewById<MKLoader>(R.id.loader).visibility = View.GONE
                    findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.news_image_layout).visibility = View.GONE
                }
            })
        } else {
            findViewById<MKLoader>(R.id.loader).visibility = View.GONE
            findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.news_image_layout).visibility = View.GONE
        }

        // In debug builds, a long press on the share icon calls report() on the article; the
        // normal click below still shares.
        if (resources.getBoolean(R.bool.debug)) {
            findViewById<AppCompatImageView>(R.id.news_share)
                    .setOnLongClickListener {
                        currentNews!!.report()
                        true
                    }
        }
        // Shares plain text. The subject is the title plus the app title, and the body is the
        // article link plus a share message. The chooser is titled with the article title.
        findViewById<AppCompatImageView>(R.id.news_share).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, news.title + " - " + getString(R.string.app_title))
            shareIntent.putExtra(Intent.EXTRA_TEXT, news.link + "\n\n" + getString(R.string.app_share_message))
            startActivity(Intent.createChooser(shareIntent, news.title))
            mApp.logEvent("share_news")
        }
        // The main image opens GalleryActivity with single_image set to true, while the gallery
        // buttons below pass false.
        findViewById<AppCompatImageView>(R.id.news_image).setOnClickListener {
            startActivity(Intent(this@NewsActivity, GalleryActivity::class.java)
                    .putExtra("single_news", currentNews)
                    .putExtra("single_image", true))
            mApp.logEvent("image_main")
        }
        findViewById<AppCompatTextView>(R.id.news_full_story).setOnClickListener {
            try {
                // startActivity throws ActivityNotFoundException when no app can open the link, so
                // failures show a toast and are reported instead of crashing.
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(news.link)))
                mApp.logEvent("original_article")
            } catch (t: Throwable) {
                Toast.makeText(this@NewsActivity, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                Crashlytics.logException(t)
                t.printStackTrace()
            }
        }

        // Ads load only when mApp allows them. The interstitial also needs
        // shouldLoadInterstitialAds(true), and a failed interstitial load calls the same method
        // with false.
        if (mApp.shouldLoadAds()) {
            loadTopBannerAd()
            loadBottomBannerAd()
            if (mApp.shouldLoadInterstitialAds(true)) {
                loadInterstitialAd()
            }
        }

        // Each non-empty part is added in order. Empty parts are skipped entirely, with no button,
        // ad or text. Before the text of part 0 goes a gallery button when the article has images,
        // otherwise a video button when it has videos.
        if (news.getArticleParts().isNotEmpty()) {
            var adCount = 0
            // Ads go only before every third part (i = 3, 6, ...) longer than 100 characters, and
            // only if another part follows. adCount counts these ads and alternates the ad unit.
            for ((i, part) in news.getArticleParts().withIndex()) {
                if (part.isNotEmpty()) {
                    if (i == 0) {
                        if (news.images.isNotEmpty()) {
                            val galleryBtn = createActionButton(R.string.message_watch_gallery, R.drawable.ic_photo)
                            galleryBtn.setOnClickListener {
                                startActivity(Intent(this@NewsActivity, GalleryActivity::class.java)
                                        .putExtra("single_news", currentNews)
                                        .putExtra("single_image", false))
                            }
                            findViewById<LinearLayout>(R.id.news_text_layout).addView(galleryBtn)
                        } else if (news.videos.isNotEmpty()) {
                            val videoBtn = createActionButton(R.string.message_watch_video, R.drawable.ic_video)
                            videoBtn.setOnClickListener {
                                startActivity(Intent(this@NewsActivity, VideoActivity::class.java)
                                        .putExtra("video_url", news.videos[0])
                                        .putExtra("single_news", currentNews))
                                mApp.logEvent("video_from_article")
                            }
                            findViewById<LinearLayout>(R.id.news_text_layout).addView(videoBtn)
                        }
                    } else if (i % 3 == 0 && part.length > 100) {
                        // Example with 7 long parts (indexes 0 to 6): part 3 gets an ad before it
                        // because parts follow it. Part 6 is the last part, so it gets none, and
                        // adCount ends at 1.
                        if (news.getArticleParts().size > i + 1 && mApp.shouldLoadAds()) {
                            findViewById<LinearLayout>(R.id.news_text_layout).addView(createInArticleAdView(adCount))
                            adCount++
                        }
                    }
                    // A part equal to the intro shown above is not repeated. Parts that
                    // Utils.isQuote accepts use the italic typeface.
                    if (part != description) {
                        val textView = AppCompatTextView(this)
                        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        // setMargins takes pixels, and the textSize setter takes sp.
                        params.setMargins(0, 10, 0, 20)
                        textView.layoutParams = params
                        textView.textSize = 22f
                        textView.setTextColor(ContextCompat.getColor(this, R.color.black))
                        textView.typeface = Utils.getTypeface(this, if (Utils.isQuote(part)) "typeface_italic" else "typeface_regular")
                        textView.text = part
                        findViewById<LinearLayout>(R.id.news_text_layout).addView(textView)
                    }
                    // A further ad goes after the current part in two cases: after part 0 when no
                    // intro was shown, or after the second-to-last part when no in-article ad was
                    // placed before it. These ads pass adCount without raising it. Example: with 5
                    // parts, where part 3 has only 80 characters, index 3 gets no ad before it,
                    // then one after it, since 3 == 5 - 2 and adCount is 0.
                    if (mApp.shouldLoadAds()
                            && ((i == 0 && description.isEmpty())
                                            || (i == news.getArticleParts().size - 2 && adCount == 0))) {
                        findViewById<LinearLayout>(R.id.news_text_layout).addView(createInArticleAdView(adCount))
                    }
                }
            }
        } else {
            // The view must leave its parent first, since a view with a parent cannot be added
            // elsewhere. Without parts, the intro view becomes the article body, shown whatever
            // the intro's length.
            desc.text = news.getIntro()
            desc.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.news_layout).removeView(desc)
            findViewById<LinearLayout>(R.id.news_text_layout).addView(desc)
        }

        // After the text, videos take precedence: the first video gets a button. Without videos,
        // more than two images give a gallery button. This button is separate from the one placed
        // before part 0.
        if (news.videos.isNotEmpty()) {
            val videoBtn = createActionButton(R.string.message_watch_video, R.drawable.ic_video)
            videoBtn.setOnClickListener {
                startActivity(Intent(this@NewsActivity, VideoActivity::class.java)
                        .putExtra("video_url", news.videos[0])
                        .putExtra("single_news", currentNews))
                mApp.logEvent("video_from_article")
            }
            findViewById<LinearLayout>(R.id.news_text_layout).addView(videoBtn)
        } else if (news.images.size > 2) {
            val galleryBtn = createActionButton(R.string.message_watch_gallery, R.drawable.ic_photo)
            galleryBtn.setOnClickListener {
                startActivity(Intent(this@NewsActivity, GalleryActivity::class.java)
                        .putExtra("single_news", currentNews)
                        .putExtra("single_image", false))
            }
            findViewById<LinearLayout>(R.id.news_text_layout).addView(galleryBtn)
        }

        // add bonus video (if any)
        if (mApp.bonusVideos.isNotEmpty()) {
            // Picks one bonus video uniformly. nextInt(size) returns a value from 0 to size - 1,
            // and the loop adds only the item at that index. Each bonus item is a News whose link
            // is played as the video.
            val randomVideo =  Random().nextInt(mApp.bonusVideos.size)
            for ((i, video) in mApp.bonusVideos.withIndex()) {
                if (i == randomVideo) {
                    findViewById<LinearLayout>(R.id.news_text_layout).addView(createVideoView(video))
                    break
                }
            }
        }

        // add advert (if any)
        if (mApp.ad != null && !mApp.ad!!.message.isNullOrEmpty()) {
            val textView = AppCompatTextView(this)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 20, 0, 0)
            textView.layoutParams = params
            textView.textSize = 22f
            textView.setTextColor(ContextCompat.getColor(this, R.color.black))
            textView.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            textView.setPadding(40, 30, 40, 30)
            textView.text = mApp.ad?.message
            if (mApp.ad!!.link.isNotEmpty()) {
                textView.typeface = Utils.getTypeface(this, "typeface_regular")
                textView.setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(mApp.ad!!.link)))
                        mApp.logEvent("advert_in_article")
                    } catch (t: Throwable) {
                        Toast.makeText(this@NewsActivity, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                        Crashlytics.logException(t)
                        t.printStackTrace()
                    }
                }
            } else {
                textView.typeface = Utils.getTypeface(this, "typeface_regular")
            }
            findViewById<LinearLayout>(R.id.news_text_layout).addView(textView)
        }

        // add social network posts (if any)
        for (socialNetwork in mApp.socialNetworks) {
            findViewById<LinearLayout>(R.id.news_text_layout).addView(createSocialNetworkView(socialNetwork))
        }

        // add topic buttons
        if (news.tags.size > 1) {
            for (tag in news.tags) {
                if (tag != "zadruga") {
                    findViewById<LinearLayout>(R.id.topics_layout).addView(createTopicButton(tag))
                }
            }
            findViewById<RelativeLayout>(R.id.topics_container).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.topics_container).visibility = View.GONE
        }

        // The comments block, including the floating button and its scroll listener, exists only
        // when mApp allows comments. Otherwise the scroll listener is never set, and
        // onScrollChange is never called.
        if (mApp.shouldLoadComments()) {
            // add comments
            val allCommentsTitle = findViewById<AppCompatTextView>(R.id.all_comments_title)
            allCommentsTitle.typeface = Utils.getTypeface(this@NewsActivity, "typeface_regular")

            val commentUsername = findViewById<AppCompatEditText>(R.id.comment_username)
            commentUsername.typeface = Utils.getTypeface(this@NewsActivity, "typeface_regular")

            val commentMessage = findViewById<AppCompatEditText>(R.id.comment_message)
            commentMessage.typeface = Utils.getTypeface(this@NewsActivity, "typeface_regular")

            val sendComment = findViewById<AppCompatTextView>(R.id.comment_send)
            sendComment.typeface = Utils.getTypeface(this@NewsActivity, "typeface_regular")
            // The keyboard closes first. Send is hidden and progress is shown only when validation
            // passed and the post was queued. On failure, the callback in validateAndSendComment
            // restores both.
            sendComment.setOnClickListener {
                Utils.closeSoftKeyboard(this@NewsActivity)
                if (validateAndSendComment()) {
                    sendComment.visibility = View.GONE
                    findViewById<MKLoader>(R.id.comment_sending_progress).visibility = View.VISIBLE
                    mApp.logEvent("comment_sent")
                }
            }
            // The name field is prefilled with the username saved after the last successful post.
            commentUsername.setText(SettingsManager.getMyUsername(this))
            // Appends the comment count to the info line, for example "source | time | <comments
            // label> (3)". Tapping the line opens the full comments with request code 1024.
            info.text = String.format("%s | %s (%s)", info.text, getString(R.string.label_comments), news.simpleComments.size)
            info.setOnClickListener {
                startActivityForResult(Intent(this@NewsActivity, CommentsActivity::class.java)
                        .putExtra("single_news", currentNews),
                        1024)
            }

            // With no comments, a message is shown. Otherwise the list is shown with at most two
            // comments and a divider between the first two, plus an all-comments button only when
            // there are more than two.
            if (news.simpleComments.isEmpty()) {
                findViewById<AppCompatTextView>(R.id.no_comments_msg).apply {
                    visibility = View.VISIBLE
                    typeface = Utils.getTypeface(this@NewsActivity, "typeface_regular")
                }
            } else {
                findViewById<LinearLayout>(R.id.all_comments).visibility = View.VISIBLE
                if (news.simpleComments.size > 2) {
                    findViewById<AppCompatTextView>(R.id.all_comments_btn).apply {
                        visibility = View.VISIBLE
                        typeface = Utils.getTypeface(this@NewsActivity, "typeface_regular")
                        setOnClickListener {
                        startActivityForResult(Intent(this@NewsActivity, CommentsActivity::class.java)
                                .putExtra("single_news", currentNews),
                                1024)
                        }
                    }
                }
                // coerceAtMost(2) caps the preview: 5 comments give indexes 0 and 1, while 1
                // comment gives only index 0 and no divider.
                for (i in 0 until news.simpleComments.size.coerceAtMost(2)) {
                    findViewById<LinearLayout>(R.id.all_comments).addView(createCommentView(news.simpleComments[i]))
                    if (i == 0) {
                        if (news.simpleComments.size > 1) {
                            findViewById<LinearLayout>(R.id.all_comments).addView(createCommentDivider())
                        }
                    }
                }
            }
            findViewById<View>(R.id.comments_layout).visibility = View.VISIBLE

            findViewById<FloatingActionButton>(R.id.fab).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    startActivityForResult(Intent(this@NewsActivity, CommentsActivity::class.java)
                            .putExtra("single_news", currentNews),
                            1024)
                }
            }
            findViewById<NestedScrollView>(R.id.scroll_view).setOnScrollChangeListener(this@NewsActivity)
        }

        // add latest news
        for (latest in mApp.latestNews) {
            findViewById<LinearLayout>(R.id.latest_news_layout).addView(createLatestNewsView(latest))
        }
    }

    /**
     * Builds a medium rectangle ad centred in a wrapper and starts loading it at once. An even
     * index picks the first in-article unit, an odd one the second. These views are created with
     * mApp as context, not with this activity.
     */
    private fun createInArticleAdView(index: Int) : RelativeLayout {
        val layout = RelativeLayout(mApp)
        val adView = AdView(mApp)
        adView.adUnitId = getString(if (index % 2 == 0) R.string.ad_unit_activity_news_in_article else R.string.ad_unit_activity_news_in_article_2)
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
        layout.addView(adView)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        params.setMargins(0, 20, 0, 20)
        adView.layoutParams = params
        val adReq = Utils.getAdRequest(mApp.location)
        adView.loadAd(adReq)

        return layout
    }

    /**
     * Inflates the shared button layout with news_text_layout as the parent for its layout params,
     * but without attaching it; callers add it themselves. The text is upper-cased, and the icon
     * sits at the start with 10 dp padding.
     */
    private fun createActionButton(stringRes: Int, drawableRes: Int): AppCompatTextView {
        val button = LayoutInflater.from(this).inflate(R.layout.button_layout, findViewById<LinearLayout>(R.id.news_text_layout), false) as AppCompatTextView
        button.text = getString(stringRes).toUpperCase()
        button.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0)
        button.compoundDrawablePadding = Utils.dpToPx(this, 10f)
        button.typeface = Utils.getTypeface(this, "typeface_bold")
        return button
    }

    /**
     * Builds a card for a bonus video item with its title and medium image. A tap plays the item's
     * link in VideoActivity.
     */
    private fun createVideoView(news: News) : View {
        val videoView = (LayoutInflater.from(this).inflate(R.layout.video_layout, findViewById<LinearLayout>(R.id.news_text_layout), false) as CardView)
        val videoHeader = videoView.findViewById<TextView>(R.id.video_header)
        val videoTitle = videoView.findViewById<AppCompatTextView>(R.id.video_title)
        val videoImage = videoView.findViewById<AppCompatImageView>(R.id.video_image)
        videoHeader.typeface = Utils.getTypeface(mApp, "typeface_bold")
        videoTitle.typeface = Utils.getTypeface(mApp, "typeface_regular")
        videoTitle.text = news.title
        val imageUrl = Utils.prepareImage(news.image, Utils.MEDIUM_IMAGE)
        Utils.loadImageUrl(imageUrl, videoImage, false, null)
        videoView.setOnClickListener {
            startActivity(Intent(this@NewsActivity, VideoActivity::class.java).putExtra("video_url", news.link))
            mApp.logEvent("video_from_bonus")
        }
        return videoView
    }

    /**
     * Each topic button opens NewsListActivity with its tag as the news_tag extra. Padding and
     * margins here are in pixels.
     */
    private fun createTopicButton(tag: String): View {
        val button = AppCompatButton(this)
        button.text = tag
        button.typeface = Utils.getTypeface(this, "typeface_bold")
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.topic_bg_color))
        button.setTextColor(ContextCompat.getColor(this, R.color.topic_tx_color))
        button.setPadding(50, 5, 50, 5)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins(0, 20, 20, 0)
        button.layoutParams = lp
        button.setOnClickListener {
            startActivity(Intent(this@NewsActivity, NewsListActivity::class.java).putExtra("news_tag", tag))
        }
        return button
    }

    /**
     * Builds a card with the network's logo and message. A tap opens its link in a browser and
     * falls back to a toast when nothing can open it.
     */
    private fun createSocialNetworkView(socialNetwork: SocialNetwork) : View {
        val socialNetworkView = (LayoutInflater.from(this).inflate(R.layout.social_network_layout, findViewById<LinearLayout>(R.id.news_text_layout), false) as CardView)
        val snIcon = socialNetworkView.findViewById<AppCompatImageView>(R.id.social_network_image)
        val snMsg = socialNetworkView.findViewById<TextView>(R.id.social_network_message)
        snMsg.typeface = Utils.getTypeface(mApp, "typeface_bold")
        snMsg.text = socialNetwork.message
        val logoUrl = Utils.prepareImage(socialNetwork.logo, Utils.MEDIUM_IMAGE)
        Utils.loadImageUrl(logoUrl, snIcon, false, null)
        socialNetworkView.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(socialNetwork.link)))
                mApp.logEvent("social_network_from_article")
            } catch (t: Throwable) {
                Toast.makeText(this@NewsActivity, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                Crashlytics.logException(t)
                t.printStackTrace()
            }
        }

        return socialNetworkView
    }

    /**
     * Builds a compact card for another article, with the time and comment count hidden. Its image
     * shows only for URLs containing that CDN host. The tap passes only the id, so the new
     * NewsActivity fetches the article through loadNewsFromServer.
     */
    private fun createLatestNewsView(news: News) : View {
        val layout = LayoutInflater.from(this).inflate(R.layout.item_news_regular, findViewById<LinearLayout>(R.id.latest_news_layout), false)

        val cardView = layout.findViewById<CardView>(R.id.news_card_view)
        val imageLayout = layout.findViewById<CardView>(R.id.news_image_card)
        val titleView = layout.findViewById<AppCompatTextView>(R.id.news_title)
        val imageView = layout.findViewById<AppCompatImageView>(R.id.news_image)
        val sourceView = layout.findViewById<AppCompatTextView>(R.id.news_source)
        val sourceIcon = layout.findViewById<AppCompatImageView>(R.id.news_source_icon)
        val timeView = layout.findViewById<AppCompatTextView>(R.id.news_time)
        val commentsView = layout.findViewById<AppCompatTextView>(R.id.news_comments)

        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0, 0, 0, 20)
        layout.layoutParams = layoutParams

        titleView.typeface = Utils.getTypeface(this, "typeface_regular")
        sourceView.typeface = Utils.getTypeface(this, "typeface_regular")
        timeView.typeface = Utils.getTypeface(this, "typeface_regular")

        timeView.visibility = View.GONE
        commentsView.visibility = View.GONE

        titleView.text = news.title
        val icon = mApp.getSourceIcon(news.source)
        Utils.loadImageUrl(icon, sourceIcon, false, null)
        sourceView.text = mApp.getDisplaySource(news.source)
        timeView.text = Utils.formatTime(news.date!!.time)
        if (!news.image.contains("cdn.articlehub.example")) {
            imageLayout.visibility = View.GONE
        } else {
            val imageUrl = Utils.prepareImage(news.image, Utils.SMALL_IMAGE)
            Utils.loadImageUrl(imageUrl, imageView, false, null)
        }

        cardView.setOnClickListener {
            startActivity(Intent(this@NewsActivity, NewsActivity::class.java)
                    .putExtra("single_news_id", news.id))
            mApp.logEvent("article_from_article")
        }
        return layout
    }

    private fun createCommentView(comment: String) : View {
        // a comment is stored as "username[::]message[::]timestamp"
        val tokens = comment.split("[::]")
        val layout = LayoutInflater.from(this).inflate(R.layout.single_comment_layout, null)
        // Tapping a preview row opens the full comments with request code 1024, the same as the
        // other comment entry points.
        layout.setOnClickListener {
            startActivityForResult(Intent(this@NewsActivity, CommentsActivity::class.java)
                    .putExtra("single_news", currentNews),
                    1024)
        }
        val userNameText = layout.findViewById<TextView>(R.id.comment_username_text)
        val messageText = layout.findViewById<TextView>(R.id.comment_message_text)
        val timestampText = layout.findViewById<TextView>(R.id.comment_timestamp_text)
        // The split is on the literal text [::]. The first token is the name; the last must parse
        // as a Long time, or toLong throws; the middle tokens are rejoined, so a message
        // containing [::] survives. Example: "user1[::]a[::]b[::]123" gives name user1, message
        // "a[::]b" and time 123. At least two tokens are needed.
        userNameText.text = tokens[0]
        messageText.text = tokens.subList(1, tokens.size - 1).joinToString("[::]")
        timestampText.text = Utils.formatTime(tokens.last().toLong())

        userNameText.typeface = Utils.getTypeface(this, "typeface_regular")
        messageText.typeface = Utils.getTypeface(this, "typeface_regular")
        timestampText.typeface = Utils.getTypeface(this, "typeface_regular")

        return layout
    }

    private fun createCommentDivider() : View {
        // Inflating with all_comments as parent, though not attached, makes the layout params
        // LinearLayout.LayoutParams, which the cast below relies on. The margins are 100 dp on the
        // sides and 10 dp above and below.
        val view = LayoutInflater.from(this).inflate(R.layout.divider_layout, findViewById<LinearLayout>(R.id.all_comments), false)
        (view.layoutParams as LinearLayout.LayoutParams).setMargins(Utils.dpToPx(this, 100f), Utils.dpToPx(this, 10f), Utils.dpToPx(this, 100f), Utils.dpToPx(this, 10f))
        return view
    }

    /**
     * Returns false after showing a snackbar when the trimmed name has fewer than 3 characters or
     * the trimmed message fewer than 5; for example, "  ab " fails with 2 characters. Otherwise it
     * disables Send, posts asynchronously and returns true right away, before the server answers.
     */
    private fun validateAndSendComment() : Boolean {
        val username = findViewById<AppCompatEditText>(R.id.comment_username).text.toString().trim()
        val message = findViewById<AppCompatEditText>(R.id.comment_message).text.toString().trim()
        val newsLayout = findViewById<LinearLayout>(R.id.news_layout)

        if (username.length < 3) {
            val snackbar = Snackbar.make(newsLayout, R.string.message_warning_comments_name, Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.label_ok, CommentNameWarningDismissListener(snackbar))
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.red))
            snackbar.show()
            return false
        }

        if (message.length < 5) {
            val snackbar = Snackbar.make(newsLayout, R.string.message_warning_comments_text, Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.label_ok, CommentTextWarningDismissListener(snackbar))
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.red))
            snackbar.show()
            return false
        }

        findViewById<AppCompatTextView>(R.id.comment_send).isEnabled = false

        // Built in the username[::]message[::]time format that createCommentView parses, with the
        // device clock as the time. It is used only locally, because the server gets the fields
        // separately.
        val comment = username + "[::]" + message + "[::]" + System.currentTimeMillis().toString()

        val commentService = ServiceGenerator.createService(AppNetworkService::class.java)
        val commentParams: MutableMap<String, String> = HashMap()
        commentParams["newsId"] = currentNews!!.id.toString()
        commentParams["username"] = username
        commentParams["message"] = message
        commentService.postComment(commentParams).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                        if (response.isSuccessful) {
                            // This is checked before the add below, so a divider precedes the new
                            // comment when comments were already listed.
                            if(currentNews?.simpleComments == null || currentNews?.simpleComments!!.size != 0) {
                                findViewById<LinearLayout>(R.id.all_comments).addView(createCommentDivider())
                            }
                            currentNews?.simpleComments?.add(comment)
                            findViewById<LinearLayout>(R.id.all_comments).addView(createCommentView(comment))
                            findViewById<AppCompatTextView>(R.id.no_comments_msg).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.all_comments).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.comments_footer).visibility = View.GONE
                            // On success, the news id is recorded and the name saved for
                            // prefilling. Then the full comments screen opens with comment_posted
                            // set; this launch does not use request code 1024.
                            SettingsManager.addComment(this@NewsActivity, currentNews!!.id.toString())
                            SettingsManager.setMyUsername(this@NewsActivity, username)
                            startActivity(Intent(this@NewsActivity, CommentsActivity::class.java)
                                    .putExtra("single_news", currentNews)
                                    .putExtra("comment_posted", true))
                        } else {
                            onFailure(call, Exception("postComment() response.isSuccessful == false"))
                        }
                    } catch (t: Exception) {
                        onFailure(call, t)
                    }
            }

            // Undoes the sending state set by the click handler and validateAndSendComment:
            // progress is hidden and Send is shown and enabled again, then an error snackbar
            // appears.
            override fun onFailure(call: Call<String>, t: Throwable) {
                findViewById<MKLoader>(R.id.comment_sending_progress).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.comment_send).apply {
                    visibility = View.VISIBLE
                    isEnabled = true
                }
                mApp.logEvent("post_comment_fail")
                val snackbar = Snackbar.make(newsLayout, R.string.message_error_sending_comment, Snackbar.LENGTH_LONG)
                snackbar.setAction(R.string.label_ok, CommentSendErrorDismissListener(snackbar))
                snackbar.setActionTextColor(ContextCompat.getColor(this@NewsActivity, R.color.red))
                snackbar.show()
                Crashlytics.logException(t)
                t.printStackTrace()
            }
        })
        return true
    }

    /**
     * The AdView is added to the container before its size is computed, because
     * getAdaptiveBannerSize measures that container. The unit id and size are set before loadAd,
     * and then the placeholder and container are made visible.
     */
    private fun loadTopBannerAd() {
        val adView = AdView(this)
        findViewById<FrameLayout>(R.id.ad_view_1_container).addView(adView)
        adView.adUnitId = getString(R.string.ad_unit_activity_news)
        adView.adSize = getAdaptiveBannerSize()
        val adReq = Utils.getAdRequest(mApp.location)
        adView.loadAd(adReq)
        findViewById<View>(R.id.ad_view_1_placeholder).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.ad_view_1_container).visibility = View.VISIBLE
    }

    /**
     * Loads the banner declared in the layout; this is the AdView destroyed in onDestroy.
     */
    private fun loadBottomBannerAd() {
        val adView = findViewById<AdView>(R.id.ad_view_2)
        val adReq = Utils.getAdRequest(mApp.location)
        adView.loadAd(adReq)
        adView.visibility = View.VISIBLE
    }

    /**
     * Each call replaces any earlier interstitial. onAdLoaded arms onBackPressed by clearing
     * adShown, and closing the ad finishes the activity, so the back press that showed it still
     * leaves the screen. A failed load calls shouldLoadInterstitialAds(false).
     */
    private fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd?.adUnitId = getString(R.string.ad_unit_interstitial_news)
        val adReq = Utils.getAdRequest(mApp.location)
        interstitialAd?.loadAd(adReq)
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
                finish()
            }

            override fun onAdLoaded() {
                adShown = false
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                mApp.shouldLoadInterstitialAds(false)
            }
        }
    }

    companion object {
        /**
         * The class's simple name, logged as an event in onCreate.
         */
        val TAG: String = NewsActivity::class.java.simpleName
    }
}
