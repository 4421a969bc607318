package com.obdetix.tracerec

import androidx.compose.foundation.pager.PagerState

/**
 * ScrollToPageTwo - Action class for scrolling to page 2
 */
class ScrollToPageTwo(private val pagerState: PagerState) {
	/**
	 * Jumps to page 2 without animation; there is no bounds check on the page count.
	 */
	suspend fun run() {
		pagerState.scrollToPage(2)
	}
}
