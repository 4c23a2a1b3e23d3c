package com.belmevo.app.data.media

/**
 * Tracks media refusal receipts by request id and how many refusal sentences are still owed.
 */
class PhoneMediaRefusalLedger {
    private val handled = mutableSetOf<String>()
    private var awaitingSentence = 0

    /** Returns true the first time a requestId is seen. */
    fun noteReceipt(requestId: String): Boolean {
        // Caps memory: the remembered ids are dropped once 256 are held.
        if (handled.size >= 256) handled.clear()
        // After a clear, an id seen earlier counts as new again and adds another owed sentence.
        if (!handled.add(requestId)) return false
        awaitingSentence += 1
        return true
    }

    fun handled(requestId: String): Boolean = requestId in handled

    /** Claims one owed refusal sentence, if any. */
    fun claimSentence(): Boolean {
        // The count never drops below zero; each accepted receipt allows exactly one claim.
        if (awaitingSentence == 0) return false
        awaitingSentence -= 1
        return true
    }
}
