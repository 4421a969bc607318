package com.obdetix.tracerec

import androidx.compose.foundation.pager.PagerState

/**
 * ScrollToPageOne - Action class for scrolling to page 1
 */
class ScrollToPageOne(private val pagerState: PagerState) {
	suspend fun run() {
		// Jumps without animation, so the pager lands on page 1 at once.
		pagerState.scrollToPage(1)
	}
}
