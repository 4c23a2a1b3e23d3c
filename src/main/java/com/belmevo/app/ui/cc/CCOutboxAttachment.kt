package com.belmevo.app.ui.cc

/** A file attachment queued in the outbox; [localFile] refers to the file stored locally. */
data class CCOutboxAttachment(
    val id: String,
    val filename: String,
    val mediaType: String,
    val localFile: String,
)
