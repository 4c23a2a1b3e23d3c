/*
 * Wraps a remote root name; the companion defines three known roots and lists them in ALL.
 */
package com.belmevo.app.ui.remote.files

@JvmInline
value class RemoteFileRoot(val raw: String) {
    val isKnown: Boolean
        get() = ALL.any { it == this }

    companion object {
        val Downloads = RemoteFileRoot("downloads")
        val Desktop = RemoteFileRoot("desktop")
        val Documents = RemoteFileRoot("documents")
        val ALL = listOf(Downloads, Desktop, Documents)
    }
}
