/*
 * Shows a news item's images in a swipeable pager with a "position / total" counter, or only its
 * main image when the intent's single_image flag is set. onCreate reads the news object from the
 * intent extras, builds the adapter and counter, then may load a banner and, for multi-image
 * galleries only, an interstitial. The interstitial is tied to back navigation through adShown.
 * That flag becomes false only when the interstitial finishes loading, so the next back press
 * shows the ad instead of leaving. Closing the ad then finishes the activity.
 */
package com.pelrirel.zadruga.activities

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.pelrirel.zadruga.BaseActivity
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.services.SimpleGalleryAdapter
import kotlinx.android.synthetic.main.activity_gallery.*

class GalleryActivity : BaseActivity() {

    // Null when the intent has no "single_news" extra; the whole apply block is then skipped and
    // the pager gets no adapter.
    private var news: News? = null
    private var interstitialAd: InterstitialAd? = null
    private var singleImage = false
    // Starts true so back leaves normally until onAdLoaded clears it. It is set true again once
    // the ad is shown, so the ad appears at most once per load.
    private var adShown = true // We want to ensure ad was loaded before showing it

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)

        mApp.logEvent(TAG)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        news = intent.extras?.getParcelable("single_news")
        singleImage = intent.extras?.getBoolean("single_image", false) ?: false

        news?.apply {
            // Empties the news object's own image list and puts only the main image in it, so the
            // adapter gets exactly one page.
            if (singleImage) {
                images.run {
                    clear()
                    add(news!!.image)
                }
            }
            // images is the news object's list, reached through the apply receiver.
            view_pager.adapter = SimpleGalleryAdapter(this@GalleryActivity, images)

            if (singleImage) {
                pagination.visibility = View.GONE
                mApp.logEvent("gallery_with_single_image")
            } else {
                // Keeps up to 5 pages on each side of the current one alive, so nearby images
                // aren't rebuilt while swiping.
                view_pager.offscreenPageLimit = 5
                view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                    }

                    override fun onPageSelected(position: Int) {
                        // position is zero-based, so the third page of seven images reads "3 / 7".
                        pagination.text = "${position + 1} / ${news!!.images.size}"
                    }
                })
                // Sets the label for the first page before any swipe has happened.
                pagination.text = "1 / ${images.size}"
                pagination.typeface = Utils.getTypeface(this@GalleryActivity, "typeface_regular")
                pagination.visibility = View.VISIBLE
                mApp.logEvent("gallery_with_images")
            }
        }

        if (mApp.shouldLoadAds()) {
            loadBannerAd()
            // Single-image galleries get only the banner.
            if (!singleImage && mApp.shouldLoadInterstitialAds(true)) {
                loadInterstitialAd()
            }
        }
    }

    override fun onBackPressed() {
        // Shows the ad in place of leaving only when it has loaded and hasn't been shown since.
        // finish() then runs from onAdClosed, not here.
        if (!adShown && interstitialAd != null && interstitialAd!!.isLoaded) {
            interstitialAd?.show()
            adShown = true
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    private fun loadBannerAd() {
        val adView = AdView(this)
        // The view is attached before adSize is read, because adSize measures this container's
        // width.
        ad_view_container.addView(adView)

        adView.adUnitId = getString(R.string.ad_unit_activity_gallery)
        adView.adSize = adSize
        adView.loadAd(Utils.getAdRequest(mApp.location))

        ad_view_container.visibility = View.VISIBLE
    }

    // Converts the container width from pixels to dp for an anchored adaptive banner. For example,
    // 1080 px at density 2.625 gives 411 dp after truncation.
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density

            var adWidthPixels = ad_view_container.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width
            if (adWidthPixels == 0f) {
                adWidthPixels = widthPixels
            }

            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    private fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this@GalleryActivity)
        interstitialAd?.adUnitId = getString(R.string.ad_unit_interstitial_news)
        interstitialAd?.loadAd(Utils.getAdRequest(mApp.location))
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
                finish()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // adShown stays true after a failed load, so back keeps leaving normally.
                mApp.shouldLoadInterstitialAds(false)
            }

            override fun onAdLeftApplication() {}
            override fun onAdOpened() {}
            override fun onAdLoaded() {
                // Arms the one-time show in onBackPressed.
                adShown = false
            }
        }

    }

    companion object {
        val TAG: String = GalleryActivity::class.java.simpleName
    }
}
