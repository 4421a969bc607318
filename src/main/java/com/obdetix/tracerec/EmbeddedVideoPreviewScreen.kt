package com.obdetix.tracerec

import android.content.ContentResolver
import androidx.compose.runtime.Composable

/** First version of the preview; its own issue completes it. */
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
}
