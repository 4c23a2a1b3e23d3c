package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSession

/** Sorts CC sessions by updatedAt descending; a missing updatedAt counts as "". */
class UpdatedAtDescendingForReload : java.util.Comparator<CCSession> {
    /**
     * Arguments are swapped for descending order; values are compared as plain strings.
     */
    override fun compare(a: CCSession, b: CCSession): Int =
        compareValues(b.updatedAt ?: "", a.updatedAt ?: "")
}
