package com.obdetix.tracerec

/**
 * One recording in the chosen folder. filePath is a plain path or a content:// document URI.
 * durationMs, width, height and thumbnailPath stay null until VideoMetadataHelper fills them.
 */
data class RecordingItem(
    val id: String,
    val displayName: String,
    val filePath: String,
    val fileSizeBytes: Long,
    val modifiedAtMs: Long,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnailPath: String? = null
)
