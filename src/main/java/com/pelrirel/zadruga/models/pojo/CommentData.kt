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
        // The parts between the first and the last are the message, which may hold the separator.
        message = list.subList(1, list.size - 1).joinToString("[::]")
        // A non-numeric last part throws NumberFormatException.
        val millis = java.lang.Long.parseLong(list.last())
        date = Date(millis)
    }
}
