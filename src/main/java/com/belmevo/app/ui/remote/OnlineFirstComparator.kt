/*
 * Breaks ties left by the wrapped comparator by placing online hosts first.
 */
package com.belmevo.app.ui.remote

import kotlin.comparisons.compareValues

internal class OnlineFirstComparator(
    private val previous: Comparator<RemoteHost>,
) : Comparator<RemoteHost> {
    override fun compare(left: RemoteHost, right: RemoteHost): Int {
        val base = previous.compare(left, right)
        // Arguments are swapped because false sorts before true, so online hosts come first.
        return if (base != 0) base else compareValues(right.online, left.online)
    }
}
