/*
 * Opens the interrupt-intent preferences through CodexSecurePreferences and keeps a random
 * generation token. clear replaces the token, then wipes the current and unsuffixed stores.
 */
package com.belmevo.app.ui.codex

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object CodexInterruptStore {
    /**
     * Volatile, so a token replaced by clear is seen by other threads.
     */
    @Volatile
    var generation: String = UUID.randomUUID().toString()
        private set

    fun preferences(context: Context): SharedPreferences =
        CodexSecurePreferences.open(context, PrefsName)

    fun clear(context: Context) {
        generation = UUID.randomUUID().toString()
        CodexSecurePreferences.wipe(context, PrefsName)
        // Also wipe the store kept under the unsuffixed name.
        CodexSecurePreferences.wipe(context, "codex_interrupt_intents")
    }

    private const val PrefsName = "codex_interrupt_intents_secure"
}
