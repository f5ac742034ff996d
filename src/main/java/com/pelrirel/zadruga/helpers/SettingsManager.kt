/*
 * Keeps app state in one private SharedPreferences file: followed sources and commented news IDs
 * as string sets, cached JSON strings, the username, the last known version, a rating flag and a
 * startup counter. init starts a background thread that increases the counter and refreshes the
 * cached coordinates from the user endpoint when none are stored or on every 50th start. It then
 * sets App.location from those coordinates. isRated reads the same counter, so its result depends
 * on init having run on earlier starts. Every accessor takes a Context and opens the file under
 * the same name, and every write goes through apply.
 */
package com.pelrirel.zadruga.helpers

import android.content.Context
import android.location.Location

import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.pelrirel.zadruga.App
import com.pelrirel.zadruga.models.pojo.User
import com.pelrirel.zadruga.services.DataService

object SettingsManager {
    val TAG: String = SettingsManager::class.java.simpleName

    /**
     * Preference keys, all stored in the file named by SHARED_PREFERENCES; clean removes every one
     * of them.
     */
    private const val MY_COMMENTS = "my_comments"
    private const val MY_SOURCES = "my_sources"
    private const val PREF_APP_RATED = "app_rated"
    private const val PREF_APP_ON_COUNTER = "app_on_counter"
    private const val PREF_APP_VERSION = "app_version"
    private const val PREF_LAT_LNG = "lat_lng"
    private const val USERNAME = "username"
    private const val PREF_REGEXES_JSON = "regexes_json"
    private const val PREF_SOURCES_JSON = "sources_json"
    private const val PREF_LATEST_NEWS = "latest_news"

    private const val SHARED_PREFERENCES = "com.pelrirel.zadruga"

    /**
     * Runs off the main thread from init, because it may make a blocking network call before it
     * assigns app.location.
     */
    internal class StartupLocationTask(private val app: App) : Runnable {
        override fun run() {
            var latLng: String
            val sharedPref = app.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            // get app start counter, increase by 1
            val cnt = sharedPref.getInt(PREF_APP_ON_COUNTER, 0) + 1
            // The counter is written before any network work, so a start is counted even when the
            // fetch below fails.
            editor.putInt(PREF_APP_ON_COUNTER, cnt).apply()
            // try to get lat/lng from prefs
            latLng = sharedPref.getString(PREF_LAT_LNG, "") ?: ""
            // if no lat/lng set, or if it has been 50 starts, refresh lat/lng
            if (latLng.isEmpty() || cnt % 50 == 0) {
                // The current count goes out as a query parameter next to API_TAG.
                val url = String.format("%svia/api/v4/user?tag=%s&counter=%s", Constants.BASE_URL, Constants.API_TAG, cnt.toString())
                // A null response turns into an empty string and skips parsing, so any previously
                // cached latLng stays in use.
                val html = DataService.getHtml(url) ?: ""
                if (html.isNotEmpty()) {
                    try {
                        val user = Gson().fromJson(html, User::class.java)
                        if (user != null) {
                            // Coordinates are stored as "lat,lng" only when both parts are
                            // present; otherwise the earlier value is kept.
                            if (user.latitude.isNotEmpty() && user.longitude.isNotEmpty()) {
                                latLng = String.format("%s,%s", user.latitude, user.longitude)
                                editor.putString(PREF_LAT_LNG, latLng).apply()
                            }
                        }
                    } catch (ex: Throwable) {
                        Crashlytics.logException(ex)
                        ex.printStackTrace()
                    }

                }
            }
            // Applies either the cached or the freshly fetched coordinates; app.location is
            // assigned from this background thread.
            if (latLng.isNotEmpty()) {
                try {
                    val loc = Location("network")
                    // Parsing expects the "lat,lng" form written above; a missing part or a
                    // non-numeric value throws, gets logged, and leaves app.location unchanged.
                    loc.latitude = latLng.split(",")[0].toDouble()
                    loc.longitude = latLng.split(",")[1].toDouble()
                    app.location = loc
                } catch (ex: Exception) {
                    Crashlytics.logException(ex)
                    ex.printStackTrace()
                }

            }
        }
    }

    /**
     * Each entry is followed by a comma, so {"a","b"} gives "a,b," (in set iteration order) and an
     * empty set gives "".
     */
    fun getMySourcesString(context: Context): String {
        val sb = StringBuilder()
        for (source in getMySources(context)) {
            sb.append(source).append(",")
        }
        return sb.toString()
    }

    /**
     * The cached JSON getters return "" when nothing is stored, and their setters overwrite the
     * previous value.
     */
    fun getLatestNews(context: Context): String {
        val settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return settings?.getString(PREF_LATEST_NEWS, "") ?: ""
    }

    fun setLatestNews(context: Context, json: String) {
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(PREF_LATEST_NEWS, json).apply()
    }

    fun getRegexesJson(context: Context): String {
        val settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return settings?.getString(PREF_REGEXES_JSON, "") ?: ""
    }

    fun setRegexesJson(context: Context, json: String) {
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(PREF_REGEXES_JSON, json).apply()
    }

    fun getSourcesJson(context: Context): String {
        val settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return settings?.getString(PREF_SOURCES_JSON, "") ?: ""
    }

    fun setSourcesJson(context: Context, json: String) {
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(PREF_SOURCES_JSON, json).apply()
    }

    /**
     * Removing a source that is not present still writes the unchanged set back.
     */
    fun removeSource(context: Context, source: String) {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val sources = getMySources(context)
        sources.remove(source)
        sharedPref.edit().remove(MY_SOURCES).apply()
        sharedPref.edit().putStringSet(MY_SOURCES, sources).apply()
    }

    /**
     * Adding a source twice has no effect because the set absorbs duplicates.
     */
    fun addSource(context: Context, source: String) {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val sources = getMySources(context)
        sources.add(source)
        sharedPref.edit().remove(MY_SOURCES).apply()
        sharedPref.edit().putStringSet(MY_SOURCES, sources).apply()
    }

    fun getMySources(context: Context): HashSet<String> {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        // Returns a new empty HashSet when the key is absent; addSource and removeSource change
        // the returned set and write it back under the same key.
        return sharedPref.getStringSet(MY_SOURCES, HashSet()) as HashSet<String>
    }

    /**
     * Produces the same trailing-comma format as getMySourcesString, using the stored news IDs.
     */
    fun getMyCommentsIdsString(context: Context): String {
        val sb = StringBuilder()
        for (commentId in getMyComments(context)) {
            sb.append(commentId).append(",")
        }
        return sb.toString()
    }

    fun getMyComments(context: Context): HashSet<String> {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPref.getStringSet(MY_COMMENTS, HashSet()) as HashSet<String>
    }

    /**
     * Records the news ID of a comment using the same read, change and rewrite steps as addSource.
     */
    fun addComment(context: Context, commentNewsId: String) {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val newsIds = getMyComments(context)
        newsIds.add(commentNewsId)
        sharedPref.edit().remove(MY_COMMENTS).apply()
        sharedPref
                .edit()
                .putStringSet(MY_COMMENTS, newsIds)
                .apply()
    }

    fun setLastKnownVersion(context: Context, version: Long) {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        sharedPref.edit().putLong(PREF_APP_VERSION, version).apply()
    }

    fun getLastKnownVersion(context: Context): Long {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        // Returns 0 when no version has been recorded yet.
        return sharedPref?.getLong(PREF_APP_VERSION, 0) ?: 0
    }

    fun clean(context: Context) {
        // Clears every key, including the startup counter and cached coordinates, so the next init
        // fetches the location again and isRated returns false.
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun cleanMyComments(context: Context) {
        // Removes only the commented-news set and leaves sources and other settings in place.
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(MY_COMMENTS).apply()
    }

    fun getMyUsername(context: Context): String {
        val settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return settings?.getString(USERNAME, "") ?: ""
    }

    fun setMyUsername(context: Context, username: String) {
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(USERNAME, username).apply()
    }

    fun setRated(context: Context) {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean(PREF_APP_RATED, true).apply()
    }

    fun isRated(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val cnt = sharedPref.getInt(PREF_APP_ON_COUNTER, 0)
        val rated = sharedPref.getBoolean(PREF_APP_RATED, false)
        // Both conditions must hold: rated at 8 starts gives false, and rated at 11 starts gives
        // true.
        return rated && cnt > 10
    }

    /**
     * Each call starts a new thread and counts as one more start for the counter.
     */
    fun init(app: App) {
        val t = Thread(StartupLocationTask(app))
        t.start()
    }
}
