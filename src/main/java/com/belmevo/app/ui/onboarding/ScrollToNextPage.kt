/*
 * Animates the pager one page past its current page, suspending until finished.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
