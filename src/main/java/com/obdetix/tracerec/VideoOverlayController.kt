package com.obdetix.tracerec

import android.content.Context

/** First version of the watermark overlay window; its own issue completes it. */
class VideoOverlayController(private val context: Context) {
    fun showOverlay() {}
    fun hideOverlay() {}

    companion object {
        var savedX = 0
        var savedY = 0
    }
}
