/*
 * Registers the item's path with the view model as a one-element transfer list, then launches the
 * directory picker with a null initial URI.
 */
package com.obdetix.tracerec

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchTransferAction(
    private val galleryViewModel: GalleryViewModel,
    private val item: RecordingItem,
    private val directoryPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
) : () -> Unit {
    override fun invoke() {
        galleryViewModel.startTransfer(listOf(item.filePath))
        directoryPickerLauncher.launch(null)
    }
}
