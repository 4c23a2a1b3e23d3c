package com.belmevo.app.data.model

sealed interface CodexSidebarAction {
    /** Value sent on the wire for this action; null when the action has none. */
    val wireValue: String?

    data object Archive : CodexSidebarAction {
        override val wireValue = "archive"
    }

    data object Unarchive : CodexSidebarAction {
        override val wireValue = "unarchive"
    }

    /**
     * Rename has no wire value, so wireValue is null for it.
     */
    data object Rename : CodexSidebarAction {
        override val wireValue: String? = null
    }
}
