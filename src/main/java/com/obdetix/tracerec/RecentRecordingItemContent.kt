/*
 * Builds one row of the recent recordings list by looking up a file path by index and passing it
 * into each row callback. Transfer stores the path in shared state before launching the directory
 * picker with no starting location, so the path is set before a result comes back; delete only
 * records the path.
 */
package com.obdetix.tracerec

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Content of one row in the recent recordings list. */
class RecentRecordingItemContent(
    private val items: List<String>,
    private val onOpenPreview: (String) -> Unit,
    private val onShareFile: (String) -> Unit,
    private val directoryPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val pendingTransferPath: MutableState<String?>,
    private val pendingDeletePath: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        val filePath = items[index]
        RecentRecordingRow(
            filePath = filePath,
            onOpenPreview = { onOpenPreview(filePath) },
            onShare = { onShareFile(filePath) },
            onTransfer = { pendingTransferPath.value = filePath; directoryPickerLauncher.launch(null) },
            onDelete = { pendingDeletePath.value = filePath }
        )
    }
}
