/*
 * Breaks ties left by the wrapped comparator by comparing host ids in natural order.
 */
package com.belmevo.app.ui.remote

import kotlin.comparisons.compareValues

internal class HostIdComparator(
    private val previous: Comparator<RemoteHost>,
) : Comparator<RemoteHost> {
    override fun compare(left: RemoteHost, right: RemoteHost): Int {
        val base = previous.compare(left, right)
        return if (base != 0) base else compareValues(left.id, right.id)
    }
}
