/*
 * Holds the text to use and whether polishing changed it.
 */
package com.belmevo.app.ui.remote

data class RemoteDictationPolishResult(
    val text: String,
    val changed: Boolean,
)
