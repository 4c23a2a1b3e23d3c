/*
 * Ranks the host whose id equals recent ahead of all others; every other pair compares equal.
 */
package com.belmevo.app.ui.remote

import kotlin.comparisons.compareValues

internal class RecentHostFirstComparator(
    private val recent: String,
) : Comparator<RemoteHost> {
    override fun compare(left: RemoteHost, right: RemoteHost): Int =
        compareValues(right.id == recent, left.id == recent)
}
