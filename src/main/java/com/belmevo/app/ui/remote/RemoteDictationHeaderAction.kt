package com.belmevo.app.ui.remote

/** Header microphone action state and its press callbacks. */
class RemoteDictationHeaderAction(
    val listening: Boolean,
    val enabled: Boolean,
    val begin: () -> Boolean,
    val release: () -> Unit,
)
