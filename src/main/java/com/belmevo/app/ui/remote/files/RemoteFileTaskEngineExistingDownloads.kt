/*
 * Keeps names passing isValidWireName whose single-name downloads probe isn't Missing, preserving
 * input order.
 */
package com.belmevo.app.ui.remote.files

private fun RemoteFileTaskEngine.existingDownloads(
    names: List<String>,
): List<String> = names.filter { name ->
    RemoteFileNaming.isValidWireName(name) &&
        downloads.probe(listOf(name)) != RemoteFileLocalEntry.Missing
}
