/*
 * Holds app-wide state in the Application object: request headers, source and regex lookups,
 * cached news, stream URLs, the remote ApiSettings and counters that pace ads. onCreate sets up
 * Firebase, AdMob and SettingsManager. The source and regex maps then fill themselves from
 * SettingsManager's JSON the first time they are read, unless setSources or setRegexes filled them
 * earlier. Screens reach this object as mApp and ask it for display names, regexes, feature flags
 * and whether to show an ad.
 */
package com.pelrirel.zadruga

import android.location.Location
import android.os.Bundle

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.models.pojo.Advert
import com.pelrirel.zadruga.models.pojo.ApiSettings
import com.pelrirel.zadruga.models.pojo.Regex
import com.pelrirel.zadruga.models.pojo.SocialNetwork
import com.pelrirel.zadruga.models.pojo.Source

class App : MultiDexApplication() {
    var rewardedAdsCounter = 0
    var interstitialAdsCounter = 0

    /**
     * Set by initFirebase during onCreate; reading either field before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFBAnalytics: FirebaseAnalytics
    lateinit var mFBRemoteConfig: FirebaseRemoteConfig

    private val _apiHeaders: MutableMap<String, String> = mutableMapOf()
    val apiHeaders: Map<String, String>
        get() {
            // Filled lazily on first access
            if (_apiHeaders.isEmpty()) {
                _apiHeaders["Pep-Region"] = "rs"
                _apiHeaders["UniqueID"] = "zadrugaapp"
                // The map is only filled while empty, so this version is read once and kept for
                // the life of the process.
                _apiHeaders["AppVersion"] = Utils.getCurrentVersion(this@App).toString()
            }
            return _apiHeaders
        }

    private var _sourcesMap: MutableMap<String, Source> = mutableMapOf()
    val sourcesMap: Map<String, Source>
        get() {
            // If the stored JSON is empty or fails to parse, the map stays empty and every later
            // read repeats this lookup.
            if (_sourcesMap.isEmpty()) {
                setSources(SettingsManager.getSourcesJson(this))
            }
            return _sourcesMap
        }

    private var _regexMap: MutableMap<String, String> = mutableMapOf()
    val regexMap: Map<String, String>
        get() {
            if (_regexMap.isEmpty()) {
                setRegexes(SettingsManager.getRegexesJson(this))
            }
            return _regexMap
        }

    val ad: Advert?
        get() = apiSettings?.advert

    val socialNetworks: List<SocialNetwork>
        get() = apiSettings?.socialNetworks ?: emptyList()

    /**
     * Hash sets, so duplicate News collapse by News equality; getNews scans latestNews linearly by
     * id.
     */
    var latestNews: MutableSet<News> = hashSetOf()
    var bonusVideos: MutableSet<News> = hashSetOf()
    var streamUrl = ""
    var streamYouTubeUrl = ""
    var streamUrls: MutableSet<String> = mutableSetOf()
    var location: Location? = null

    /**
     * Null until setApiSettings is called; the getters and flags below then fall back to null, an
     * empty list or false.
     */
    private var apiSettings: ApiSettings? = null

    var showRateDialog: Boolean = true

    fun initFirebase() {
        // Obtain the FirebaseAnalytics instance.
        mFBAnalytics = FirebaseAnalytics.getInstance(this)
        mFBAnalytics.setMinimumSessionDuration(5000)

        // Get Remote Config instance.
        mFBRemoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(true)
            .build()

        mFBRemoteConfig.setConfigSettings(configSettings)
        mFBRemoteConfig.setDefaults(R.xml.config_params)
    }

    fun checkSources() {
        val knownSources = ArrayList(sourcesMap.keys)

        // Iterating this copy keeps removeSource calls from touching the collection being looped
        // over.
        val mySources = HashSet(SettingsManager.getMySources(this))

        // With no saved sources, every known source is added; otherwise saved sources missing from
        // the known set are removed, e.g. known {a, b} and saved {a, c} removes c. While the known
        // set is empty the saved list is left untouched.
        when {
            mySources.isEmpty() -> knownSources.forEach { source -> SettingsManager.addSource(this, source) }
            knownSources.isNotEmpty() -> mySources.forEach { source -> if (!knownSources.contains(source)) SettingsManager.removeSource(this, source) }
            else -> {
            }
        }
    }

    /**
     * Unknown sources fall back to the app title string.
     */
    fun getDisplaySource(source: String): String = sourcesMap[source]?.display ?: getString(R.string.app_title)

    fun getSourceIcon(source: String): String = sourcesMap[source]?.icon ?: getString(R.string.app_title)

    fun getNews(newsId: Long?): News? {
        latestNews.find { newsId == it.id }?.let { return it }
        return null
    }

    fun getRegex(link: String): String {
        // Keys are tried in insertion order and the first one found anywhere in link wins, e.g.
        // keys "foo" then "foo.bar" both occur in "x.foo.bar", so the regex for "foo" is returned.
        // Empty string when nothing matches.
        regexMap.keys.find { k -> link.contains(k) }?.let { k -> return regexMap[k]!! }
        return ""
    }

    fun logEvent(vararg messages: String) {
        try {
            val message = StringBuilder("action_")
            // Each part is followed by an underscore, then whitespace becomes underscores and all
            // is lower-cased: ("Open", "Top News") gives "action_open_top_news_". Failures are
            // logged to Crashlytics, not thrown.
            for (m in messages) message.append(String.format("%s_", m))
            message.toString().replace("\\s".toRegex(), "_").toLowerCase().let {
                mFBAnalytics.logEvent(it, Bundle())
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            ex.printStackTrace()
        }
    }

    override fun onCreate() {
        super.onCreate()

        MultiDex.install(this)
        // All of this runs before any activity can read sourcesMap or regexMap through
        // SettingsManager.
        initFirebase()

        // Init AdMob
        MobileAds.initialize(this, resources.getString(R.string.ad_mob_id))
        // Init SharedPreferences
        SettingsManager.init(this)
    }

    fun setApiSettings(settings: ApiSettings?) {
        apiSettings = settings
    }

    fun setRegexes(json: String) {
        if (json.isEmpty()) return
        try {
            val myType = object : TypeToken<List<Regex>>() {

            }.type
            val regexes = Gson().fromJson<List<Regex>>(json, myType)
            // Entries are merged into the existing map, not replacing it; a repeated source keeps
            // the last regex parsed. A parse error is logged and leaves the map unchanged.
            regexes?.let { rs -> rs.forEach { _regexMap[it.source] = it.regex } }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            ex.printStackTrace()
        }
    }

    fun setSources(json: String) {
        if (json.isEmpty()) return
        try {
            val myType = object : TypeToken<List<Source>>() {

            }.type
            val sources = Gson().fromJson<List<Source>>(json, myType)
            // Same merge rule as setRegexes, keyed by each Source's source field.
            sources?.let { src -> src.forEach { _sourcesMap[it.source] = it } }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            ex.printStackTrace()
        }
    }

    fun setStream(streamUrl: String?) {
        // A null argument leaves streamYouTubeUrl as it was.
        streamUrl?.let { streamYouTubeUrl = it }
    }

    fun setStreams(json: String) {
        if (json.isEmpty()) return
        try {
            val myType = object : TypeToken<List<String>>() {

            }.type
            val streams = Gson().fromJson<List<String>>(json, myType)
            // Added to a set, so URLs repeated across calls are kept once.
            streams?.let { st -> streamUrls.addAll(st) }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            ex.printStackTrace()
        }
    }

    fun shouldLoadAds(): Boolean {
        // False when settings are absent or the flag is null; shouldLoadComments follows the same
        // rule.
        apiSettings?.adsEnabled?.let { return it }
        return false
    }

    fun shouldLoadComments(): Boolean {
        apiSettings?.commentsEnabled?.let { return it }
        return false
    }

    fun shouldLoadInterstitialAds(shouldIncrement: Boolean): Boolean {
        // A true call counts one opportunity and allows an ad on every third, e.g. counts 1, 2, 3
        // give false, false, true when ads are enabled. A false call steps the count back, never
        // below zero, and returns false.
        if (shouldIncrement) {
            interstitialAdsCounter++
            return (apiSettings?.adsEnabled ?: false) && interstitialAdsCounter % 3 == 0
        } else {
            if (interstitialAdsCounter > 0) interstitialAdsCounter--
        }
        return false
    }

    fun shouldLoadRewardedAds(isCanceled: Boolean): Boolean {
        // A canceled call undoes one count, never below zero; otherwise the count rises and counts
        // 4, 8, 12 return true when ads are enabled.
        return if (isCanceled) {
            if (rewardedAdsCounter > 0) rewardedAdsCounter--
            false
        } else {
            rewardedAdsCounter++
            (apiSettings?.adsEnabled ?: false) && rewardedAdsCounter % 4 == 0
        }
    }

    companion object {
        val TAG: String = App::class.java.simpleName
    }
}
