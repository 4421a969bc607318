/*
 * Builds the home page from state passed in by the caller. It shows a status title, then a running
 * timer with pause and stop while recording, or a start button with a hint bubble when idle, then
 * the recent list. Rows come from RecentRecordingItemContent, which receives the folder picker and
 * two state holders. The picker's result reads pendingTransferPath to find what to copy, and a
 * non-null pendingDeletePath shows the confirm dialog at the bottom. Delete hands the name back
 * through onDeleteFile.
 */
package com.obdetix.tracerec

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Home page: recording status, timer and controls, and the recent recordings (display names). */
@Composable
fun HomeScreen(
    isRecording: Boolean,
    isPaused: Boolean,
    elapsedTimeMs: Long,
    recentFiles: List<String>,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onPause: () -> Unit,
    onOpenGallery: () -> Unit,
    onRefresh: () -> Unit,
    onOpenFile: (String) -> Unit,
    onShareFile: (String) -> Unit,
    onDeleteFile: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The activity's view model: the entries are display names, so the copy looks up the real path.
    val galleryViewModel: GalleryViewModel = viewModel()
    // Name of the recording waiting for a destination folder. It must be set before the picker
    // returns, because the result handler looks it up.
    val pendingTransferPath = remember { mutableStateOf<String?>(null) }
    // When non-null, the delete dialog shows for that name; any button or a dismiss clears it.
    val pendingDeletePath = remember { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val item = galleryViewModel.uiState.value.items.firstOrNull { it.displayName == pendingTransferPath.value }
        // Cleared whether or not the copy runs, so a cancelled picker leaves no stale name.
        pendingTransferPath.value = null
        // On the main thread: copyFileAndNotify toasts where it resumes.
        if (uri != null && item != null) scope.launch(Dispatchers.Main) {
            copyFileAndNotify(context, item.filePath, uri, context.getString(R.string.transfer_success_count, 1), context.getString(R.string.transfer_failed))
        }
    }
    // Returns a per-row composable that the list below calls with its item scope and a row index.
    val rowContent = RecentRecordingItemContent(recentFiles, onOpenFile, onShareFile, launcher, pendingTransferPath, pendingDeletePath)

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Paused wins over recording when both flags are true.
        Text(
            stringResource(if (isPaused) R.string.status_recording_paused else if (isRecording) R.string.status_recording_active else R.string.home_status_ready),
            style = MaterialTheme.typography.titleLarge
        )
        if (isRecording) {
            // Whole seconds, split into hours, minutes and seconds. For example, 3 725 000 ms
            // gives 3725 s, shown as 01:02:05. Hours are not wrapped, so past 99 they take more
            // digits.
            val s = elapsedTimeMs / 1000
            Text("%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60), style = MaterialTheme.typography.displaySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // One button toggles: its label changes with the paused flag, but it always calls
                // onPause.
                Button(onClick = onPause) { Text(stringResource(if (isPaused) R.string.record_resume else R.string.record_pause)) }
                Button(onClick = onStop) { Text(stringResource(R.string.record_stop)) }
            }
        } else {
            Button(onClick = onStart, modifier = Modifier.squishable()) { Text(stringResource(R.string.record_start)) }
            Text(
                stringResource(R.string.home_tap_to_record),
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.secondaryContainer, TopArrowBubbleShape())
                    .padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 6.dp)
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.home_recent_recordings), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onRefresh) {
                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.refresh_media_library))
            }
            TextButton(onClick = onOpenGallery) { Text(stringResource(R.string.home_see_all)) }
        }
        if (recentFiles.isEmpty()) {
            Text(stringResource(R.string.home_empty_log))
        } else {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                items(recentFiles.size) { index -> rowContent(this, index) }
            }
        }
    }

    // Copied into a local so the button lambdas capture the name. The confirm button can then
    // clear the state before calling onDeleteFile and still pass the right name.
    val deleteName = pendingDeletePath.value
    if (deleteName != null) {
        AlertDialog(
            onDismissRequest = { pendingDeletePath.value = null },
            confirmButton = {
                TextButton(onClick = { pendingDeletePath.value = null; onDeleteFile(deleteName) }) {
                    Text(stringResource(R.string.record_delete_title))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeletePath.value = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            text = { Text(deleteName) }
        )
    }
}
