package com.pelrirel.zadruga.helpers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.DisplayMetrics

object DeviceInfo {

    /**
     * True only when the active network is connected; no active network means false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * The display width in dp, so 600 and more means a large screen. Example: 1080 px at density
     * 2.625 gives 411.
     */
    fun getDisplayWidth(activity: Activity): Int {
        val outMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(outMetrics)
        return (outMetrics.widthPixels / outMetrics.density).toInt()
    }
}
