package com.obdetix.tracerec

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies file to directory on IO, then shows toast with success or failure. */
suspend fun copyFileAndNotify(
    context: Context,
    pathToCopy: String,
    uri: Uri,
    successMsgFormat: String,
    failMsg: String
) {
    // The copy runs on IO. The toast is shown back on the caller's context.
    val fileName = withContext(Dispatchers.IO) {
        FileHelper.copyFileToDirectory(context, pathToCopy, uri)
    }
    // The returned name is only checked for null and is never put into the message.
    val msg = if (fileName != null) successMsgFormat else failMsg
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
