/*
 * Maps wire strings to transfer directions, and of returns null for any unknown string.
 */
package com.belmevo.app.ui.remote.files

enum class RemoteFileHostDirection(val raw: String) {
    ToHost("toHost"), FromHost("fromHost");
    companion object { fun of(raw: String): RemoteFileHostDirection? = entries.firstOrNull { it.raw == raw } }
}
