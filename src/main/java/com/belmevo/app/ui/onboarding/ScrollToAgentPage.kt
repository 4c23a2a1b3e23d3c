/*
 * Animates the onboarding pager to the fixed page index four.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToAgentPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(4)
}
