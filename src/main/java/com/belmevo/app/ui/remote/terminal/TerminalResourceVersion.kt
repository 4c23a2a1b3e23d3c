package com.belmevo.app.ui.remote.terminal

object TerminalResourceVersion {
    /**
     * A 64-character lowercase hex SHA-256 digest tied to the manifest.
     */
    const val MANIFEST_SHA256 = "9b1c9f5c7e332ada9e17c9ae5538b02d8a481c97fef8eb57258570468bb1db3b"
}
