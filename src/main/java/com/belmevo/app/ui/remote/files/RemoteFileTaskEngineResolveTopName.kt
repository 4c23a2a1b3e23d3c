/*
 * Returns the candidates whose single-name downloads probe isn't Missing, as a set, so duplicates
 * collapse.
 */
package com.belmevo.app.ui.remote.files

internal fun RemoteFileTaskEngine.resolveTopName(
    candidates: List<String>,
): Set<String> {
    return candidates
        .filter { downloads.probe(listOf(it)) != RemoteFileLocalEntry.Missing }
        .toSet()
}
