package com.belmevo.app.ui.share

/** Outcome of checking whether shared files can be attached at all. */
sealed interface ShareFileCheck {
    /** Nothing usable could be read from the shared URIs. */
    data object Empty : ShareFileCheck

    /** At least one file exceeds the per-file limit. */
    data class TooLarge(val name: String) : ShareFileCheck

    /** Combined size exceeds the total limit. */
    data object TotalTooLarge : ShareFileCheck

    /**
     * Every staged file is within both limits and can be attached.
     */
    data class Ok(val files: List<StagedShareFile>) : ShareFileCheck
}
