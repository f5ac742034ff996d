package com.pelrirel.zadruga.services

import com.crashlytics.android.Crashlytics
import com.pelrirel.zadruga.helpers.Constants
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plain blocking requests outside Retrofit; callers run them off the main thread.
 */
object DataService {
    private val client = OkHttpClient()

    /**
     * The body of a successful GET, or null when the request fails or the server answers with an
     * error.
     */
    fun getHtml(url: String): String? {
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body()?.string() else null
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            ex.printStackTrace()
            null
        }
    }

    /**
     * Reports the article to the API, beside the user endpoint: with id 42 this calls
     * BASE_URL + "via/api/v4/report?tag=zadruga&id=42".
     */
    fun reportIssue(newsId: String) {
        getHtml(String.format("%svia/api/v4/report?tag=%s&id=%s", Constants.BASE_URL, Constants.API_TAG, newsId))
    }
}
