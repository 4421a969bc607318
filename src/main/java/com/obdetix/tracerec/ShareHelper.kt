package com.obdetix.tracerec

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object ShareHelper {

    /**
     * Shares one recording through the system chooser. content: paths are shared as they are, files
     * through the app's FileProvider; a file that no longer exists is not shared.
     */
    fun shareVideo(context: Context, path: String) {
        val uri = if (path.startsWith("content:")) {
            Uri.parse(path)
        } else {
            val file = File(path)
            if (!file.exists()) return
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "video/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_video_chooser)))
    }
}
