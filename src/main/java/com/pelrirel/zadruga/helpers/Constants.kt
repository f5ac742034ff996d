/*
 * Compile-time string constants for API identifiers, website and store links, the backend base URL
 * and the keys that name each tab.
 */
package com.pelrirel.zadruga.helpers

object Constants{
    const val API_UNIQUE_ID = "zadrugaapp"
    const val API_REGION = "rs"
    const val API_TAG = "zadruga"
    const val WEBSITE_URL = "http://www.showsite.example"
    const val PLAY_STORE_MOBILE_URL = "market://details?id=com.pelrirel.zadruga"
    /**
     * Ends in a slash, because SettingsManager appends its request path directly after it.
     */
    const val BASE_URL = "http://feedhost.example/"
    const val PRIVACY_POLICY_URL = "http://feedhost.example/pravila"
    const val BUCKET_IMAGE = "cdn.feedhost.example"
    const val TAB_NEWS = "vesti"
    const val TAB_POPULAR = "popularno"
    const val TAB_COMMENTS = "komentari"
    const val TAB_VIDEO = "video"
    const val TAB_SETTINGS = "postavke"
}
