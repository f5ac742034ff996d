package com.pelrirel.zadruga.services

import android.os.AsyncTask

/**
 * Tries the stream URLs in order and hands the first that answers to the loader, or "" when none
 * does.
 */
class StreamBurglar(private val loader: Loader, private val streamUrls: Set<String>) : AsyncTask<Void, Void, String>() {

    interface Loader {
        fun load(url: String)
    }

    override fun doInBackground(vararg params: Void): String {
        // The set is copied first, since the app may add streams while this runs.
        return ArrayList(streamUrls).firstOrNull { DataService.getHtml(it) != null } ?: ""
    }

    override fun onPostExecute(result: String) {
        loader.load(result)
    }
}
