package com.obdetix.tracerec

import androidx.compose.runtime.Composable

/** First version of a recent-list row; its own issue completes it. */
@Composable
fun RecentRecordingRow(
    filePath: String,
    onOpenPreview: () -> Unit,
    onShare: () -> Unit,
    onTransfer: () -> Unit,
    onDelete: () -> Unit
) {
}
