/*
 * Breaks ties left by the wrapped comparator by ordering hosts by name with the supplied string
 * comparator.
 */
package com.belmevo.app.ui.remote

internal class HostNameComparator(
    private val previous: Comparator<RemoteHost>,
    private val nameComparator: Comparator<String>,
) : Comparator<RemoteHost> {
    override fun compare(left: RemoteHost, right: RemoteHost): Int {
        val base = previous.compare(left, right)
        if (base != 0) return base
        // hardwareName wins when non-null; a host with a null hardwareName and displayName "Desk"
        // sorts as "Desk".
        return nameComparator.compare(
            left.hardwareName ?: left.displayName,
            right.hardwareName ?: right.displayName,
        )
    }
}
