package com.belmevo.app.ui.home

/**
 * Status badge a user row shows in the history drawer. `tappable` means the row
 * has a failed send the user may retry inline. Assistant rows return null
 * (no badge).
 */
data class HistoryRowStatus(val kind: String, val tappable: Boolean)

/**
 * Map a message's role+sendStatus to the badge a user row shows. Only `failed`
 * is tappable (a send the user may retry); a transcribing message shows no badge;
 * every other status, including null, shows a non-tappable "sent" label.
 */
fun historyRowStatus(role: String, sendStatus: String?): HistoryRowStatus? {
    /**
     * Non-user roles never get a badge, whatever their status.
     */
    if (role != "user") return null
    /**
     * Matching is exact, so a status in different case shows as "sent".
     */
    return when (sendStatus) {
        "failed" -> HistoryRowStatus("not_sent", tappable = true)
        "transcribing" -> // no badge while transcribing
            null
        else -> HistoryRowStatus("sent", tappable = false)
    }
}
