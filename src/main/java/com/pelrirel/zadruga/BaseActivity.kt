/*
 * Base activity that gives each screen a typed mApp reference, set in onCreate, and deletes the
 * cache directory whenever an activity is destroyed.
 */
package com.pelrirel.zadruga

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.pelrirel.zadruga.helpers.Utils

open class BaseActivity : AppCompatActivity() {
    /**
     * Reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var mApp: App
    
    fun clearCache() {
        try {
            Utils.deleteDirectory(cacheDir)
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            ex.printStackTrace()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Init APP
        mApp = applicationContext as App
    }

    override fun onDestroy() {
        // Runs for every subclass on each destroy, including configuration changes; failures are
        // logged, not thrown.
        clearCache()
        super.onDestroy()
    }

    companion object {
        const val NEWS_ID = "single_news_id"
        const val NEWS = "single_news"
        const val VIDEO_URL = "video_url"
        const val IS_SINGLE_IMAGE = "single_image"
        const val NEWS_TAG = "news_tag"
        const val COMMENT_POSTED = "comment_posted"
    }
}
