package com.obdetix.tracerec

import androidx.compose.foundation.pager.PagerState

/**
 * AnimateToPageTwo - Action class for animated navigation to page 2
 */
class AnimateToPageTwo(private val pagerState: PagerState) {
	suspend fun run() {
		// Suspends until the animation ends; cancelling the caller stops it partway.
		pagerState.animateScrollToPage(2)
	}
}
