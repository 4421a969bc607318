package com.obdetix.tracerec

import kotlinx.coroutines.delay

/**
 * RefreshGalleryAfterDelay - Action class for refreshing gallery after a delay
 */
class RefreshGalleryAfterDelay(private val galleryViewModel: GalleryViewModel) {
	suspend fun run() {
		// If the caller's scope is cancelled during this 300 ms wait, refresh is skipped.
		delay(300)
		galleryViewModel.refresh()
	}
}
