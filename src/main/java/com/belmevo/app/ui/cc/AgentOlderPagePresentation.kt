package com.belmevo.app.ui.cc

/**
 * Older-page UI presenter for the agent conversation.
 *
 * Derives which single visual slot the reader shows above the committed window:
 * the [Slot.Hint] prompt, the [Slot.Loading] spinner, the [Slot.Failed]
 * state, or nothing ([Slot.Hidden]). The derivation is pure state presentation
 * over [hasOlder] / loading / failure, so it is unit-testable without the
 * transcript pipeline.
 */
object AgentOlderPagePresentation {
    /** The visual state of the older-page slot above the committed window. */
    enum class Slot { Hidden, Hint, Loading, Failed }

    /**
     * Whether the older-page slot should render at all: only while an older page
     * exists or one is being loaded.
     */
    fun shouldShowSlot(hasOlder: Boolean, isLoadingOlder: Boolean): Boolean =
        hasOlder || isLoadingOlder

    /**
     * Maps the in-flight / failure facts to the rendered older-page slot.
     * [Slot.Failed] only counts while an older page still exists above, so the
     * slot collapses rather than stranding on a dead retry affordance.
     * [Slot.Loading] wins over [Slot.Failed] so a retry never shows a stale error.
     */
    fun slot(
        hasOlder: Boolean,
        isLoadingOlder: Boolean,
        failed: Boolean,
    ): Slot = when {
        // Loading is shown even when hasOlder is false, so an in-flight load stays visible.
        isLoadingOlder -> Slot.Loading
        // A failure with nothing older left falls through to Hidden.
        failed && hasOlder -> Slot.Failed
        hasOlder -> Slot.Hint
        else -> Slot.Hidden
    }

    /** True when an older window exists above the one rendered. */
    fun hasOlder(committedStart: Int): Boolean = committedStart > 0
}
