package com.belmevo.app.ui.chat

/** A picked file's name, MIME type and bytes. */
class ManagedAgentPickedFile(val name: String, val mime: String, val bytes: ByteArray)
