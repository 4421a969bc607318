/*
 * Opens the preview at this item, passing all item paths read from the UI state at click time
 * rather than at creation.
 */
package com.obdetix.tracerec

import androidx.compose.runtime.State

internal class OpenPreviewAction(
    private val onOpenPreview: (String, List<String>) -> Unit,
    private val item: RecordingItem,
    private val uiState: State<GalleryUiState>,
) : () -> Unit {
    override fun invoke() {
        onOpenPreview(item.filePath, uiState.value.items.map { it.filePath })
    }
}
