/*
 * Forwards the item's file path to the view model's delete request.
 */
package com.obdetix.tracerec

internal class RequestDeleteAction(
    private val galleryViewModel: GalleryViewModel,
    private val item: RecordingItem,
) : () -> Unit {
    override fun invoke() {
        galleryViewModel.requestDelete(item.filePath)
    }
}
