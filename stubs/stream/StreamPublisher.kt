package com.obdetix.tracerec

import android.media.MediaCodec
import java.nio.ByteBuffer

/**
 * STAND-IN for an RTMP/RTSP/SRT publishing library, which no package served to this host offers.
 * It holds only the members ScreenRecorder calls: it opens no connection and sends nothing; it
 * keeps the URL and key it was given and counts the encoded frames it is handed.
 */
class StreamPublisher(val url: String, val key: String) {
    var videoFrames = 0
        private set
    var audioFrames = 0
        private set

    fun connect(): Boolean {
        last = this
        return true
    }

    fun send(isVideo: Boolean, info: MediaCodec.BufferInfo, buffer: ByteBuffer) {
        if (isVideo) videoFrames++ else audioFrames++
    }

    fun close() {}

    companion object {
        /** The publisher the service opened last. */
        @Volatile var last: StreamPublisher? = null
    }
}
