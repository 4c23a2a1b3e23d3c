package com.belmevo.app.ui.rating

/**
 * Result of [AppRatingPromptPolicy.evaluate].
 */
data class AppRatingDecision(
    /** State to write back for this input, or null when there is no user. */
    val persist: AppRatingStored?,
    /** Value to write for the DUE first-seen timestamp when [persist] is
     * DUE, otherwise null. */
    val persistDueSince: Long?,
    /** Whether the prompt should be presented to the user. */
    val present: Boolean,
)
