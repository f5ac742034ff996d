/*
 * Plays the video whose link arrives in the launching intent, in ExoPlayer for links containing
 * "mp4" or "m3u8" and in a WebView for everything else, and runs rewarded, banner and interstitial
 * ads around it. onCreate either loads a rewarded ad, whose closed or failed callbacks then call
 * loadContent, or calls loadContent at once. loadContent sends direct and YouTube links straight
 * to the load override and hands other links to VideoBurglar with this activity as its Loader; it
 * also wires the article button and starts banner and interstitial ads. The fields adShown and
 * rewarded carry ad state between the ad callbacks and onBackPressed, and mPlayer is shared by
 * load, the lifecycle methods and release.
 */
package com.pelrirel.zadruga.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView

import com.crashlytics.android.Crashlytics
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.button.MaterialButton
import com.pelrirel.zadruga.BaseActivity
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.services.VideoBurglar

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

open class VideoActivity : BaseActivity(), VideoBurglar.Loader {
    /**
     * Stays empty when the intent has no "video_url" extra, in which case loadContent plays
     * nothing.
     */
    var videoLink: String = ""
    /**
     * Becomes the process-wide default CookieHandler in load's ExoPlayer branch, so the stream's
     * HTTP requests store and resend cookies; its policy is set in init.
     */
    private val cookieManager = CookieManager()
    var mPlayer: SimpleExoPlayer? = null
    var news: News? = null
    /**
     * Starts true so onBackPressed does not try an interstitial before one has loaded; onAdLoaded
     * clears it and onBackPressed sets it again after showing, so each loaded interstitial is
     * shown once.
     */
    private var adShown = true
    private var interstitialAd: InterstitialAd? = null
    private var rewardedVideoAd: RewardedVideoAd? = null
    private var bannerAd: AdView? = null
    /**
     * Set only by onRewarded; onRewardedVideoAdClosed reads it to choose between playing the
     * content and leaving.
     */
    private var rewarded: Boolean = false

    init {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }

    /**
     * Immersive sticky mode with layout flags that let content draw under the hidden bars;
     * onWindowFocusChanged reapplies it whenever focus returns.
     */
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Adaptive banner width in dp: for example, a container not yet laid out (width 0) on a 1080
     * px screen with density 2.75 gives 1080 / 2.75 = 392.7, truncated to 392.
     */
    private val adSize: AdSize
        get() {
            // Use the ad container width, or the screen width if it is not laid out yet.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density
            val adContainer = findViewById<FrameLayout>(R.id.ad_view_container)
            var adWidthPixels = adContainer.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = widthPixels
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Creates a fresh interstitial each call; it is shown only from onBackPressed.
     */
    private fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = getString(R.string.ad_unit_interstitial_video)
        val adRequest = Utils.getAdRequest(mApp.location)
        interstitialAd!!.loadAd(adRequest)
        interstitialAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adShown = false
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdClosed() {
                // Playback was already torn down by release() before the ad was shown, so closing
                // the ad ends the activity rather than returning to it.
                finish()
            }

            override fun onAdLeftApplication() {
            }
        }
    }

    /**
     * Shows the ad as soon as it loads; content starts only from the closed or failed callbacks,
     * so the video stays unloaded while the ad is pending.
     */
    private fun loadRewardedAd() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedVideoAd!!.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                rewardedVideoAd!!.show()
            }

            override fun onRewardedVideoAdOpened() {
            }

            override fun onRewardedVideoStarted() {
            }

            // Without a reward the activity leaves through onBackPressed, which may show an
            // interstitial only if loadContent had already run and one had loaded.
            override fun onRewardedVideoAdClosed() {
                if (rewarded)
                    loadContent()
                else {
                    mApp.shouldLoadRewardedAds(true)
                    onBackPressed()
                }
            }

            override fun onRewarded(rewardItem: RewardItem?) {
                rewarded = true
            }

            override fun onRewardedVideoAdLeftApplication() {
            }

            // A failed ad still leads to playback, so a load error does not block the video.
            override fun onRewardedVideoAdFailedToLoad(i: Int) {
                mApp.shouldLoadRewardedAds(true)
                loadContent()
            }

            override fun onRewardedVideoCompleted() {
            }
        }
        // The listener is attached above before this load starts, so the loaded callback that
        // shows the ad is in place when the load completes.
        rewardedVideoAd!!.loadAd(getString(R.string.ad_unit_rewarded_video), Utils.getAdRequest(mApp.location))
    }

    /**
     * The AdView is added to the container before adSize is read, and the container is made
     * visible only after the request is sent.
     */
    private fun loadBannerAd() {
        bannerAd = AdView(this)
        val container = findViewById<FrameLayout>(R.id.ad_view_container)
        container.addView(bannerAd)
        bannerAd!!.adUnitId = getString(R.string.ad_unit_activity_video)
        bannerAd!!.adSize = adSize
        val adRequest = Utils.getAdRequest(mApp.location)
        bannerAd!!.loadAd(adRequest)
        findViewById<FrameLayout>(R.id.ad_view_container).visibility = View.VISIBLE
    }

    /**
     * Runs once from onCreate, or from a rewarded ad callback when rewarded ads are due.
     */
    private fun loadContent() {
        if (videoLink.isNotEmpty()) {
            // links that are not direct streams or YouTube go through VideoBurglar first
            if (videoLink.contains("youtube.com") || videoLink.contains("mp4") || videoLink.contains("m3u8")) {
                load(videoLink)
            } else
                VideoBurglar(this).execute(videoLink, mApp.getRegex(videoLink))
        }

        // The button forwards the same parcelable News under the "single_news" key it was received
        // with.
        if (news != null) {
            findViewById<MaterialButton>(R.id.article_btn).setOnClickListener {
                startActivity(Intent(this@VideoActivity, NewsActivity::class.java)
                        .putExtra("single_news", news))
                mApp.logEvent("article_from_video")
            }
            findViewById<MaterialButton>(R.id.article_btn).typeface = Utils.getTypeface(this, "typeface_regular")
            findViewById<MaterialButton>(R.id.article_btn).visibility = View.VISIBLE
        }

        if (mApp.shouldLoadAds()) {
            loadBannerAd()
            loadInterstitialAd()
        }
    }

    /**
     * Stops but does not release the player; onDestroy releases it after calling this. Blanking
     * the WebView with about:blank halts any page audio or video.
     */
    private fun release() {
        if (findViewById<WebView>(R.id.video_webview) != null)
            findViewById<WebView>(R.id.video_webview).loadUrl("about:blank")

        if (mPlayer != null) mPlayer!!.stop()
        if (bannerAd != null) bannerAd!!.destroy()
        if (rewardedVideoAd != null) rewardedVideoAd!!.destroy(this)
    }

    /**
     * Receives links from loadContent and, as the Loader override, from VideoBurglar; any URL
     * without "mp4" or "m3u8" is treated as a web page.
     */
    override fun load(url: String) {
        if (!url.contains("mp4") && !url.contains("m3u8")) {
            findViewById<WebView>(R.id.video_webview).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            findViewById<WebView>(R.id.video_webview).webChromeClient = WebChromeClient()
            findViewById<WebView>(R.id.video_webview).webViewClient = object : WebViewClient() {
                // Loads every navigation in this same WebView instead of handing it to an outside
                // browser.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?)
                        : Boolean {
                    view?.loadUrl(request?.url.toString())
                    return true // Loaded above, so the WebView does not load it again
                }

                // Reveals the WebView only after the page has finished loading, hiding the player
                // view.
                override fun onPageFinished(view: WebView, url: String) {
                    if (rewardedVideoAd != null) rewardedVideoAd!!.destroy(this@VideoActivity)
                    findViewById<PlayerView>(R.id.player_view).visibility = View.GONE
                    findViewById<WebView>(R.id.video_webview).visibility = View.VISIBLE
                }
            }

            findViewById<WebView>(R.id.video_webview).clearCache(true)
            android.webkit.CookieManager.getInstance().setAcceptCookie(true)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById<WebView>(R.id.video_webview), true)

            findViewById<WebView>(R.id.video_webview)
                    .settings
                    .apply {
                        javaScriptEnabled = true
                        defaultTextEncodingName = "utf-8"
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        cacheMode = WebSettings.LOAD_NO_CACHE
                        setRenderPriority(WebSettings.RenderPriority.HIGH)
                        // Overrides LOAD_NO_CACHE set above, so the WebView uses cached content
                        // first.
                        cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                        domStorageEnabled = true
                        layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                        setEnableSmoothTransition(true)
                    }

            try {
                if (url.contains("dailymotion")) {
                    // The %% pairs survive string interpolation and become single % signs when
                    // format runs below, giving width:100% and height:100%.
                    val playerParams = "style=\"border: 0; position: absolute; top:0; left:0; " +
                            "right:0; bottom:0; width:100%%; height:100%%\""
                    // The URL is HTML-escaped so a quote in it cannot break out of the src
                    // attribute.
                    val frameVideo =
                            "<iframe src=\"%s\" $playerParams></iframe>".format(TextUtils.htmlEncode(url))
                    val html = "<!DOCTYPE html><html><body>$frameVideo</body></html>"
                    findViewById<WebView>(R.id.video_webview)
                            .loadData(html,
                                    "text/html",
                                    "utf-8")
                } else findViewById<WebView>(R.id.video_webview).loadUrl(url)
            } catch (e: Exception) {
                // Load failures are logged to Crashlytics and leave the WebView as it was.
                Crashlytics.logException(e)
                e.printStackTrace()
            }
        } else {
            // Bandwidth Meter
            val bandwidthMeter = DefaultBandwidthMeter()
            // Adaptive selection lets the player switch between HLS renditions according to
            // measured bandwidth.
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

            mPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector)
            findViewById<PlayerView>(R.id.player_view).player = mPlayer
            // Connect and read timeouts of 8000 ms each; the final true allows redirects between
            // http and https.
            val dataSourceFactory =
                    DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)),
                            null, 8000, 8000, true)
            // Wraps the HTTP factory so non-network URIs such as local files can also be opened.
            val defaultDataSourceFactory =
                    DefaultDataSourceFactory(this, null, dataSourceFactory)

            // Replaces the JVM-wide default only when another handler is installed, so repeated
            // loads reuse the same instance.
            if (CookieHandler.getDefault() != cookieManager) {
                CookieHandler.setDefault(cookieManager)
            }

            // HLS playlists need HlsMediaSource; other direct links such as mp4 files use the
            // extractor-based progressive source.
            val mediaSource = if (url.contains("m3u8")) {
                HlsMediaSource.Factory(defaultDataSourceFactory)
                        .createMediaSource(Uri.parse(url))
            } else {
                ExtractorMediaSource.Factory(defaultDataSourceFactory)
                        .createMediaSource(Uri.parse(url))
            }

            mPlayer!!.prepare(mediaSource)
            // Playback starts on its own once enough media has buffered.
            mPlayer!!.playWhenReady = true

            // The rewarded ad is no longer needed once the player is showing.
            rewardedVideoAd?.destroy(this)
            findViewById<WebView>(R.id.video_webview).visibility = View.GONE
            findViewById<PlayerView>(R.id.player_view).visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the first onResume after onCreate from resuming anything, since nothing has been
     * paused yet; it is never cleared.
     */
    private var paused = false

    public override fun onPause() {
        super.onPause()
        // The view lookup may yield null, hence the safe call.
        findViewById<WebView>(R.id.video_webview)?.onPause()
        mPlayer?.playWhenReady = false
        bannerAd?.pause()
        rewardedVideoAd?.pause(this)

        paused = true
    }

    public override fun onResume() {
        super.onResume()
        if (paused) {
            findViewById<WebView>(R.id.video_webview)?.onResume()
            mPlayer?.playWhenReady = true
            bannerAd?.resume()
            rewardedVideoAd?.resume(this)
        }
    }

    public override fun onDestroy() {
        // Releases the player after release() has stopped it, before the activity itself is torn
        // down.
        release()
        mPlayer?.release()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // Keeps the screen on for as long as this activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        videoLink = intent.extras?.getString("video_url") ?: ""
        news = intent.extras?.getParcelable("single_news")

        findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            onBackPressed()
        }

        // When rewarded ads are due, content loads only from the rewarded ad callbacks, once the ad
        // is closed after its reward or fails. Otherwise it loads immediately.
        if (mApp.shouldLoadRewardedAds(false)) loadRewardedAd() else loadContent()
    }

    /**
     * The interstitial branch skips super; the activity is finished by the interstitial's
     * onAdClosed instead.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Shows an interstitial only once it has loaded and has not been shown; otherwise leaves
        // with the reverse slide animation.
        if (!adShown && interstitialAd != null && interstitialAd!!.isLoaded) {
            release()
            interstitialAd?.show()
            adShown = true
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    /**
     * The system bars can return after dialogs or ads take focus, so hiding is repeated each time
     * focus comes back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    companion object {
        /**
         * Logged as the analytics event name in onCreate.
         */
        val TAG: String = VideoActivity::class.java.simpleName
    }
}
