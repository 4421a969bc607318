/*
 * Full-screen player for one recording. A header holds close, the file name and a gallery link, a
 * VideoView fills the middle, and previous and next buttons sit below. Navigation is driven from
 * outside: the buttons hand a neighbour from list to onSelect, and the shown path changes only
 * when the caller passes a new one. A new path rebuilds the player and resets the error flag.
 * System back and the close button both call onClose.
 */
package com.obdetix.tracerec

import android.content.ContentResolver
import android.net.Uri
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Plays one recording (a plain path or a content:// URI) over the pager and steps through its list.
 */
@Composable
fun EmbeddedVideoPreviewScreen(
    path: String,
    list: List<String>,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
    onGoToGallery: () -> Unit,
    contentResolver: ContentResolver,
    appSettings: GlobalProperties
) {
    val context = LocalContext.current
    // Is -1 when path is not in list. In that case previous shows the first-video toast and next
    // opens list[0].
    val index = list.indexOf(path)
    // Keyed on path, so a failure on one file does not carry over to the next.
    var failed by remember(path) { mutableStateOf(false) }
    BackHandler(onBack = onClose)
    Surface(modifier = Modifier.fillMaxSize()) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, stringResource(R.string.record_back_title)) }
                // Decoding first turns %2F in a content URI back into '/'. For example,
                // ".../document/primary%3AMovies%2Fa.mp4" shows as "a.mp4".
                Text(Uri.decode(path).substringAfterLast('/'), modifier = Modifier.weight(1f), maxLines = 1)
                TextButton(onClick = onGoToGallery) { Text(stringResource(R.string.nav_gallery)) }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A new VideoView per path; setVideoPath takes a plain path as well as a content:// URI.
                key(path) {
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                setMediaController(MediaController(ctx))
                                // Returning true marks the error as handled, so VideoView shows no
                                // dialog of its own; the text below reports the failure instead.
                                setOnErrorListener { _, _, _ -> failed = true; true }
                                setVideoPath(path)
                                start()
                            }
                        },
                        onRelease = { it.stopPlayback() }
                    )
                }
                // Drawn centred over the player, inside the same Box.
                if (failed) Text(stringResource(R.string.load_failed))
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = {
                    if (index <= 0) Toast.makeText(context, R.string.toast_first_video, Toast.LENGTH_SHORT).show()
                    else onSelect(list[index - 1])
                }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.preview_previous)) }
                // Also reached when list is empty, since size - 1 is then -1 and the last-video
                // toast shows.
                TextButton(onClick = {
                    if (index >= list.size - 1) Toast.makeText(context, R.string.toast_last_video, Toast.LENGTH_SHORT).show()
                    else onSelect(list[index + 1])
                }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.preview_next)) }
            }
        }
    }
}
