package com.belmevo.app.ui.codex

import com.belmevo.app.ui.cc.CCPaperWindowPolicy

/**
 * Codex-specific sizing over the shared Paper virtualizer.
 */
internal object CodexPaperWindowPolicy {
    const val openEntries = 480
    const val locateRadiusEntries = 120
    /**
     * This falls between initialKeepScreens (3.0) and stableKeepScreens (40.0) in the limits
     * below.
     */
    const val memoryWarningKeepScreens = 10.0
    const val attachPageEntries = 240
    const val detachedTailEntries = 512
    val limits = CCPaperWindowPolicy.Limits(
        initialKeepScreens = 3.0,
        stableKeepScreens = 40.0,
        loadOlderRestoreScreens = 30.0,
        loadNewerPrefetchScreens = 6.0,
        nearMargin = 2_000,
        settleDebounceMillis = 1_500,
    )
}
