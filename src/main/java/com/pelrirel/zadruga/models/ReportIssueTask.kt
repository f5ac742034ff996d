package com.pelrirel.zadruga.models

import com.pelrirel.zadruga.services.DataService

/**
 * Reports an issue for the news item with the given id.
 */
class ReportIssueTask(private val id: Long?) : Runnable {

    override fun run() {
        // A null id is sent as the string "null".
        DataService.reportIssue(id.toString())
    }

}
