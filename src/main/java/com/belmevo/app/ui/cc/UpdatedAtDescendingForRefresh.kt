package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSession

/** Helper for sorting CC sessions by updatedAt descending. */
class UpdatedAtDescendingForRefresh : java.util.Comparator<CCSession> {
    /**
     * Null updatedAt counts as empty, so those sessions sort last.
     */
    override fun compare(a: CCSession, b: CCSession): Int =
        compareValues(b.updatedAt ?: "", a.updatedAt ?: "")
}
