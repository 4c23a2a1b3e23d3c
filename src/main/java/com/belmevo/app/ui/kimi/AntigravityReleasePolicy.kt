/*
 * Pairs a constant false enabled flag with an antigravity source check.
 */
package com.belmevo.app.ui.kimi

object AntigravityReleasePolicy {
    const val enabled = false

    fun isHeld(source: String?): Boolean = source == "antigravity"
}
