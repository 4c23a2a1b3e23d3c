package com.belmevo.app.ui.settings

/**
 * The consequence manifest for one unbind mode: what goes immediately, what
 * goes after a grace period, and what is retained.
 */
data class UnbindManifest(
    val mode: String,
    val displayName: String,
    val immediate: List<String>,
    val grace: List<String>,
    val retained: List<String>,
    /** Optional caveat shown with the manifest. */
    val caveat: String?,
)
