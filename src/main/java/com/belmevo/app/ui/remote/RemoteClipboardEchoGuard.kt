package com.belmevo.app.ui.remote

/** Remembers the digests of the last items synced either way, newest last. */
class RemoteClipboardEchoGuard(private val capacity: Int = 8) {
    private val recent = ArrayDeque<String>()

    fun noteSynced(sha256: String) {
        recent.remove(sha256)
        recent.addLast(sha256)
        while (recent.size > capacity) recent.removeFirst()
    }
}
