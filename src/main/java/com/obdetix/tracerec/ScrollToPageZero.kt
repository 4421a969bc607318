package com.obdetix.tracerec

import androidx.compose.foundation.pager.PagerState

/**
 * ScrollToPageZero - Action class for scrolling to page 0
 */
class ScrollToPageZero(private val pagerState: PagerState) {
	suspend fun run() {
		// Jumps without animation, so the pager lands on page 0 at once.
		pagerState.scrollToPage(0)
	}
}
