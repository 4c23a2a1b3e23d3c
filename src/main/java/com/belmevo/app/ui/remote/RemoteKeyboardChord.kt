/*
 * Holds modifier flags for keys; consume clears them after a key unless combo mode is on, and
 * leaving combo clears them.
 */
package com.belmevo.app.ui.remote

internal data class RemoteKeyboardChord(val combo: Boolean = false, val modifiers: Int = 0) {
    fun toggleCombo() = copy(combo = !combo, modifiers = if (combo) 0 else modifiers)
    fun toggleModifier(flag: Int) = copy(modifiers = modifiers xor flag)
    fun consume() = if (combo) this else copy(modifiers = 0)
    fun flags(key: RemoteComputerKey) = modifiers or if (key.function) 32 else 0
}
