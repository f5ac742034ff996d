/*
 * Startup screen that shows a loading message and, when the network is available, fetches remote
 * config before building the five-tab pager. Without network it shows a retry button that
 * recreates the activity, and the pager is never built. A successful fetch is activated, and its
 * values are stored through SettingsManager and mApp. The pager, tabs and optional website link
 * are then set up in the same callback, whether or not the fetch succeeded. Back navigation uses
 * whether the pager has an adapter to tell the loading screen from the tabs.
 */
package com.pelrirel.zadruga.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.pelrirel.zadruga.BaseActivity
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.helpers.DeviceInfo
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.services.AppFragmentPagerAdapter
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    // Dismissed whenever the pager scrolls.
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        screen_message.text = getString(R.string.message_loading)
        screen_message.typeface = Utils.getTypeface(this@MainActivity, "typeface_regular")
        screen_message.visibility = View.VISIBLE

        if (DeviceInfo.isNetworkAvailable(this)) {
            fetchRemoteConfig()
        } else {
            reload_btn.text = getString(R.string.message_try_again)
            reload_btn.typeface = Utils.getTypeface(this@MainActivity, "typeface_regular")
            reload_btn.visibility = View.VISIBLE
            screen_message.text = getString(R.string.message_no_internet)
            reload_btn.setOnClickListener {
                mApp.logEvent("no_internet_reload")
                // recreate reruns onCreate, which repeats the network check from the start.
                recreate()
            }
        }
    }


    private fun fetchRemoteConfig() {

        // A cache expiration of 0 seconds asks for fresh values on every launch instead of cached
        // ones.
        mApp.mFBRemoteConfig.fetch(0).addOnCompleteListener(object : OnCompleteListener<Void?> {
            override fun onComplete(task: Task<Void?>) {
                if (task.isSuccessful) {
                    // Activation must come first so the getString calls below read the newly
                    // fetched values.
                    mApp.mFBRemoteConfig.activateFetched()
                    SettingsManager.setSourcesJson(
                        this@MainActivity,
                        mApp.mFBRemoteConfig.getString("sources_json")
                    )
                    SettingsManager.setRegexesJson(
                        this@MainActivity,
                        mApp.mFBRemoteConfig.getString("regexes_json")
                    )
                    mApp.setStream(mApp.mFBRemoteConfig.getString("stream_youtube_url"))
                    mApp.setStreams(mApp.mFBRemoteConfig.getString("streams_json"))
                    // Runs after the sources and regexes have been stored.
                    mApp.checkSources()

                } else if (resources.getBoolean(R.bool.debug)) {
                    task.exception?.apply {
                        Crashlytics.logException(this)
                        printStackTrace()
                    }
                }

                // Runs after every fetch, successful or not.
                updateLastKnownVersion()

                view_pager.adapter =
                    AppFragmentPagerAdapter(supportFragmentManager)
                // The limit equals the page count, so every tab fragment stays alive whatever tab
                // is shown.
                view_pager.offscreenPageLimit = view_pager.adapter!!.count
                view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                        snackbar?.dismiss()
                    }

                    override fun onPageSelected(position: Int) {

                    }

                    override fun onPageScrollStateChanged(state: Int) {

                    }
                })
                // Opens on tab 1, which onBackPressed treats as the home tab.
                view_pager.setCurrentItem(1)
                // setupWithViewPager creates tabs from the adapter, so the custom views have to be
                // set after it. The ?. skips any index the adapter doesn't provide.
                tab_layout.setupWithViewPager(view_pager)
                tab_layout.getTabAt(0)?.customView =
                    Utils.getTabView(
                        this@MainActivity,
                        "postavke"
                    )
                tab_layout.getTabAt(1)?.customView =
                    Utils.getTabView(
                        this@MainActivity,
                        "vesti"
                    )
                tab_layout.getTabAt(2)?.customView =
                    Utils.getTabView(
                        this@MainActivity,
                        "komentari"
                    )
                tab_layout.getTabAt(3)?.customView =
                    Utils.getTabView(
                        this@MainActivity,
                        "popularno"
                    )
                tab_layout.getTabAt(4)?.customView =
                    Utils.getTabView(
                        this@MainActivity,
                        "video"
                    )
                // The link is shown only when the website_url string resource is non-empty.
                if (getString(R.string.website_url).isNotEmpty()) {
                    website_url.text = getText(R.string.website_url)
                    website_url.typeface = Utils.getTypeface(this@MainActivity, "typeface_bold")
                    website_url.visibility = View.VISIBLE
                    website_url.setOnClickListener {
                        try {
                            startActivity(
                                Intent(Intent.ACTION_VIEW).setData(
                                    Uri.parse("http://www.newsportal.example")
                                )
                            )
                            mApp.logEvent("web_site_visit")
                        } catch (e: Throwable) {
                            Toast.makeText(
                                this@MainActivity,
                                R.string.message_error_no_browser,
                                Toast.LENGTH_LONG
                            ).show()
                            Crashlytics.logException(e)
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    // The stored version only ever rises. Stored 12 with current 14 stores 14; stored 14 with
    // current 12 leaves 14.
    private fun updateLastKnownVersion() {
        val versionCode = Utils.getCurrentVersion(this)
        if (versionCode > SettingsManager.getLastKnownVersion(this)) {
            SettingsManager.setLastKnownVersion(this, versionCode)
        }
    }

    override fun onBackPressed() {
        when {
            // Back steps one tab left until tab 1, for example 3 → 2 → 1. From tab 0 it moves
            // right to tab 1. Only on tab 1, or while the loading or no-internet screen shows and
            // the pager has no tabs yet, does it leave the activity.
            view_pager?.adapter == null -> super.onBackPressed()
            // ?: binds tighter than > and ==, so these branches compare (currentItem ?: 0) with 1
            // and 0.
            view_pager?.currentItem ?: 0 > 1 -> view_pager.currentItem =
                view_pager.currentItem - 1
            view_pager?.currentItem ?: 0 == 0 -> view_pager.currentItem =
                view_pager.currentItem + 1
            else -> super.onBackPressed()
        }
    }

    companion object {
        val TAG: String = MainActivity::class.java.simpleName
    }
}
