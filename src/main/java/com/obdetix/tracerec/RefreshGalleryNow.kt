package com.obdetix.tracerec

/**
 * RefreshGalleryNow - Action class for immediately refreshing gallery
 */
class RefreshGalleryNow(private val galleryViewModel: GalleryViewModel) {
	suspend fun run() {
		// Refreshes right away, without the 300 ms wait in RefreshGalleryAfterDelay.
		galleryViewModel.refresh()
	}
}
