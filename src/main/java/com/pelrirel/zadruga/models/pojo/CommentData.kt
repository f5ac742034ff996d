package com.pelrirel.zadruga.models.pojo

import com.pelrirel.zadruga.models.News
import java.util.Date

class CommentData(simpleComment: String, val news: News) {

    var username: String
    var message: String
    var date: Date

    init {
        // Format: username[::]message[::]timestampMillis
        val list = simpleComment.split("[::]")
        username = list[0]
        message = list[1]
        // A non-numeric third part throws NumberFormatException.
        val millis = java.lang.Long.parseLong(list[2])
        date = Date(millis)
    }
}
