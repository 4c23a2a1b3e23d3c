package com.belmevo.app.ui.chat

/** Pure rules for the QuanemexAI page. */
object QuanemexComputerSessionPolicy {
    const val PICKER_KEY = "computer"
    const val DOWNLOAD_URL = "https://downloads.example/download"

    /** The `computer` picker key or an `nc-*` desktop session id. */
    fun isComputerPickerKey(key: String): Boolean =
        key == PICKER_KEY || isComputerSessionId(key)

    /** Desktop session ids start with `nc-`. */
    fun isComputerSessionId(id: String): Boolean = id.trim().startsWith("nc-")

    /**
     * true maps to Computer and false to Cloud.
     */
    fun harness(computerActive: Boolean): QuanemexHarness =
        if (computerActive) QuanemexHarness.Computer else QuanemexHarness.Cloud

    /** Connection mode ids without the `computer` picker row. */
    fun connectionModeIDs(ids: List<String>): List<String> =
        ids.filter { it != "computer" }

    /**
     * Paper opened on the QuanemexAI page (desktop sessions only).
     * Prefer the phone's last desktop session, then the last focused, then the first listed.
     */
    fun paperToOpen(
        lastFocusedSessionId: String?,
        phoneLastSessionId: String,
        sessionIds: List<String>,
    ): String {
        // Ids are trimmed before matching, so padded ids still equal the trimmed candidates
        // checked below.
        val computerIds = sessionIds.map { it.trim() }.filter { isComputerSessionId(it) }
        val last = lastFocusedSessionId?.trim().orEmpty()
        val phoneLast = phoneLastSessionId.trim()
        // The phone's last session wins only while it is still listed; a stale id falls through to
        // the next choice.
        if (isComputerSessionId(phoneLast) && computerIds.contains(phoneLast)) return phoneLast
        if (isComputerSessionId(last) && computerIds.contains(last)) return last
        // An empty string means there is no desktop session to open, including when the list is
        // empty.
        return computerIds.firstOrNull() ?: ""
    }

    /** Session keys listed for the current pane. */
    fun listedSessionKeys(
        harness: QuanemexHarness,
        cloudKeys: List<String>,
        computerSessionIds: List<String>,
    ): List<String> = when (harness) {
        // Cloud drops the picker row and every nc- id, so desktop sessions never appear in the
        // Cloud pane.
        QuanemexHarness.Cloud -> cloudKeys.filterNot { isComputerPickerKey(it) }
        QuanemexHarness.Computer -> computerSessionIds.filter { isComputerSessionId(it) }
    }

    fun staysOnQuanemexAIPage(harness: QuanemexHarness): Boolean = true

    /** Computer falls back to the draft title when the session title is blank. */
    fun sessionCardTitle(
        harness: QuanemexHarness,
        cloudTitle: String,
        computerTitle: String,
        computerDraftTitle: String,
    ): String = when (harness) {
        QuanemexHarness.Cloud -> cloudTitle
        // A blank or whitespace-only title uses the draft title, and a non-blank one is returned
        // trimmed. Cloud titles pass through unchanged.
        QuanemexHarness.Computer -> computerTitle.trim().takeIf { it.isNotBlank() } ?: computerDraftTitle
    }

    fun composerPlaceholder(
        harness: QuanemexHarness,
        cloudPlaceholder: String,
        computerPlaceholder: String,
    ): String = when (harness) {
        QuanemexHarness.Cloud -> cloudPlaceholder
        QuanemexHarness.Computer -> computerPlaceholder
    }

    /** Highlight parent only when Cloud or Computer is the active pane. */
    fun isQuanemexAIRowSelected(displayMode: String): Boolean =
        displayMode == "cloud" || displayMode == "computer"

    /** Harness pane implied by the current display mode, if any. */
    fun selectedHarnessChild(displayMode: String): QuanemexHarness? = when (displayMode) {
        "computer" -> QuanemexHarness.Computer
        "cloud" -> QuanemexHarness.Cloud
        else -> null
    }

    /** Parent tap: already-selected row only dismisses; otherwise the last pane is restored. */
    fun parentTap(
        displayMode: String,
        lastHarness: QuanemexHarness,
    ): QuanemexComputerParentTap {
        // Tapping the already-selected parent never switches pane, even if the last pane differs.
        if (isQuanemexAIRowSelected(displayMode)) return QuanemexComputerParentTap.DismissOnly
        return QuanemexComputerParentTap.RestoreLast(lastHarness)
    }

    /** Stored pane of the parent; anything but `computer` means Cloud. */
    fun lastHarness(raw: String?): QuanemexHarness =
        if (raw == "computer") QuanemexHarness.Computer else QuanemexHarness.Cloud

    /**
     * Shows a footer error only when online with a non-blank error that differs from the
     * offline copy.
     */
    fun showsOfflineFooterError(
        online: Boolean,
        error: String?,
        offlineCopy: String,
    ): Boolean {
        // Offline states are shown by the disconnected strip or install ad instead. For example,
        // error "  Offline " with copy "Offline" trims to an equal string and shows nothing.
        if (!online) return false
        val trimmed = error?.trim().orEmpty()
        if (trimmed.isEmpty()) return false
        return trimmed != offlineCopy
    }

    /**
     * Offline + a synced paper shows the disconnected strip — no install ad.
     */
    fun showsDisconnected(
        online: Boolean,
        hasSyncedPaper: Boolean,
    ): Boolean = !online && hasSyncedPaper

    /**
     * When offline, exactly one of this and showsDisconnected is true. When online, both are
     * false.
     */
    fun showsInstallAd(
        online: Boolean,
        hasSyncedPaper: Boolean,
    ): Boolean = !online && !hasSyncedPaper

    /** QuanemexAI chip row is always visible, including offline. */
    fun showsHarnessChips(displayMode: String): Boolean = true

    /**
     * Cached messages suppress the spinner even before the paper finishes loading.
     */
    fun showsPaperLoading(
        paperLoaded: Boolean,
        hasMessages: Boolean,
    ): Boolean = !paperLoaded && !hasMessages

    /**
     * Paper read failed and there is nothing to paint, unless a loaded paper is being
     * refreshed in the background.
     */
    fun showsPaperReadFailure(
        background: Boolean,
        paperLoaded: Boolean,
        hasMessages: Boolean,
    ): Boolean = !hasMessages && (!background || !paperLoaded)
}
