package com.obdetix.tracerec

import android.content.Context

/** First version: posts feedback to the app's server; its own issue completes it. */
suspend fun postFeedbackToServer(context: Context, message: String, contact: String): Boolean = false
