package com.obdetix.tracerec

import androidx.compose.runtime.Composable

/** First version of the home page; its own issue completes it. */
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
}
