package com.obdetix.tracerec

import android.content.Context
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Posts the message and contact info as a form to the app's server; true when it answers with success. */
suspend fun postFeedbackToServer(context: Context, message: String, contact: String): Boolean =
    suspendCancellableCoroutine { continuation ->
        val form = "message=" + URLEncoder.encode(message, "UTF-8") + "&contact=" + URLEncoder.encode(contact, "UTF-8")
        NetworkHelper.sendRequest(LicenseHelper.DEFAULT_SERVER_URL, true, emptyMap(), form) { response, _ ->
            continuation.resume(response != null)
        }
    }
