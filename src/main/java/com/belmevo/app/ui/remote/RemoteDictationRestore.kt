/*
 * Allows restore only when the original is nonempty and differs from the inserted text, and
 * deleting it takes at most 1,000 graphemes.
 */
package com.belmevo.app.ui.remote

internal object RemoteDictationRestore {
    fun deleteCount(typed: String): Int = RemoteDictationText.graphemeCount(typed)

    fun canOffer(originalTyped: String, insertedTyped: String): Boolean =
        originalTyped.isNotEmpty() &&
            originalTyped != insertedTyped &&
            deleteCount(insertedTyped) <= 1_000
}
