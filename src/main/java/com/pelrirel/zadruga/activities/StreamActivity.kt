package com.pelrirel.zadruga.activities

import android.os.Bundle
import com.pelrirel.zadruga.App

/**
 * Plays the live stream through VideoActivity: the stream found by StreamBurglar, else the YouTube
 * stream.
 */
class StreamActivity : VideoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = applicationContext as App
        intent.putExtra("video_url", if (app.streamUrl.isNotEmpty()) app.streamUrl else app.streamYouTubeUrl)
        super.onCreate(savedInstanceState)
    }
}
