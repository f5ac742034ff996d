package com.pelrirel.zadruga.services

import android.os.AsyncTask

/**
 * Finds a video's own address in the page behind a link. Run as execute(link, regex): the first
 * group of the regex, or its whole match when it has no group, is the address. Without a regex, a
 * page or a match, the loader gets the link itself, so the page shows as it is.
 */
class VideoBurglar(private val loader: Loader) : AsyncTask<String, Void, String>() {

    interface Loader {
        fun load(url: String)
    }

    override fun doInBackground(vararg params: String): String {
        val link = params[0]
        val regex = params.getOrElse(1) { "" }
        if (regex.isEmpty()) return link

        val html = DataService.getHtml(link) ?: return link
        val match = Regex(regex).find(html) ?: return link
        return match.groupValues.getOrNull(1) ?: match.value
    }

    override fun onPostExecute(result: String) {
        loader.load(result)
    }
}
