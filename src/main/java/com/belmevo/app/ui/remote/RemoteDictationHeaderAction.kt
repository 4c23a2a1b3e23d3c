package com.belmevo.app.ui.remote

/** Header microphone action state and its press callbacks. */
internal class RemoteDictationHeaderAction(
    val listening: Boolean,
    val enabled: Boolean,
    val begin: () -> Boolean,
    val release: () -> Unit,
)
