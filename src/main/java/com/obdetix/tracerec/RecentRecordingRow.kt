package com.obdetix.tracerec

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One row of the recent recordings list: the name opens it, the buttons open, share, transfer and delete it. */
@Composable
fun RecentRecordingRow(
    filePath: String,
    onOpenPreview: () -> Unit,
    onShare: () -> Unit,
    onTransfer: () -> Unit,
    onDelete: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            filePath,
            modifier = Modifier.weight(1f).clickable(onClick = onOpenPreview).padding(vertical = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        IconButton(onClick = onOpenPreview) { Icon(Icons.Default.PlayCircle, stringResource(R.string.record_open_title)) }
        IconButton(onClick = onShare) { Icon(Icons.Default.Share, stringResource(R.string.record_share_title)) }
        IconButton(onClick = onTransfer) { Icon(Icons.Filled.OpenInNew, stringResource(R.string.record_transfer_title)) }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, stringResource(R.string.record_delete_title)) }
    }
}
