package com.obdetix.tracerec

import androidx.compose.foundation.pager.PagerState

/**
 * ScrollToPageTwoInstant - Action class for instant scrolling to page 2
 */
class ScrollToPageTwoInstant(private val pagerState: PagerState) {
	suspend fun run() {
		// Same call as ScrollToPageTwo; the move is instant, not animated.
		pagerState.scrollToPage(2)
	}
}
