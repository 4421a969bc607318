/*
 * Renders one lazy-grid cell of the gallery: it looks up the recording by index, starts metadata
 * enrichment, and builds the click handlers passed to GalleryGridItem. Each handler is an action
 * object wrapped in remember, so it is rebuilt only when its keys change. Selection mode and the
 * selected-path set are mutable states shared across cells: this cell reads them, and the toggle
 * action writes new sets back into selectedPaths.
 */
package com.obdetix.tracerec

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class GalleryItemContent(
    private val items: List<RecordingItem>,
    private val isActive: Boolean,
    private val galleryViewModel: GalleryViewModel,
    private val onOpenPreview: (String, List<String>) -> Unit,
    private val uiState: State<GalleryUiState>,
    private val context: Context,
    private val directoryPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The effect restarts when activity, path or duration changes, so an item is enriched
        // again once the screen becomes active or its duration updates.
        LaunchedEffect(isActive, item.filePath, item.durationMs) {
            enrichIfActive(isActive, galleryViewModel, item)
        }
        // Reading both states here makes the cell recompose whenever selection mode or the
        // selected set changes.
        val selectionMode = isSelectionMode.value
        val selected = selectedPaths.value.contains(item.filePath)
        val onPlayClick = remember(onOpenPreview, item, uiState) {
            OpenPreviewAction(onOpenPreview, item, uiState)
        }
        val onShareClick = remember(context, item) {
            ShareVideoAction(context, item)
        }
        val onTransferClick = remember(galleryViewModel, item, directoryPickerLauncher) {
            LaunchTransferAction(galleryViewModel, item, directoryPickerLauncher)
        }
        val onDeleteClick = remember(galleryViewModel, item) {
            RequestDeleteAction(galleryViewModel, item)
        }
        val onToggleSelection = remember(item) {
            ToggleSelectionAction(item, selectedPaths)
        }

        GalleryGridItem(
            item = item,
            onOpen = onPlayClick,
            onShare = onShareClick,
            onTransfer = onTransferClick,
            onDelete = onDeleteClick,
            isSelectionMode = selectionMode,
            isSelected = selected,
            onToggleSelect = onToggleSelection,
        )
    }
}
