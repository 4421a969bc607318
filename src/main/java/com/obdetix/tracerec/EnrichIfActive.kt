/*
 * Asks the view model to enrich an item's metadata, but only while active.
 */
package com.obdetix.tracerec

internal fun enrichIfActive(
    isActive: Boolean,
    galleryViewModel: GalleryViewModel,
    item: RecordingItem,
) {
    if (isActive) {
        galleryViewModel.enrichMetadata(item)
    }
}
