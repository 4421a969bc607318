package com.obdetix.tracerec

/**
 * The defaults describe an empty, idle gallery with no message and no pending delete.
 */
data class GalleryUiState(
    val items: List<RecordingItem> = emptyList(),
    val isLoading: Boolean = false,
    val message: String? = null,
    val pendingDeletePath: String? = null
)
