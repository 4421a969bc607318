/*
 * Animates the held pager state to page index 1 when run.
 */
package com.obdetix.tracerec

import androidx.compose.foundation.pager.PagerState

class AnimateToPageOne(private val pagerState: PagerState) {
	suspend fun run() {
		pagerState.animateScrollToPage(1)
	}
}
