/*
 * Holds a group of News lists plus a message, a result count, ApiSettings and a millisecond value,
 * all starting null or zero.
 */
package com.pelrirel.zadruga.models

import com.pelrirel.zadruga.models.pojo.ApiSettings

class Data {
    var newsList: ArrayList<News>? = null
    var bonusList1: ArrayList<News>? = null
    var bonusList2: ArrayList<News>? = null
    var headlines: ArrayList<News>? = null
    var message: String? = null
    var results: Int = 0
    var settings: ApiSettings? = null
    var millis: Long = 0
}
