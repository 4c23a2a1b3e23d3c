package com.belmevo.app.ui.kimi

internal object KimiReleasePolicy {
    // Kimi 能力开关；关闭时恢复出的 kimi 模式回落为 none。
    const val enabled = true

    /**
     * Modes held by AntigravityReleasePolicy also fall back to none.
     */
    fun restoredMode(mode: String) = if ((mode == "kimi" && !enabled) || AntigravityReleasePolicy.isHeld(mode)) "none" else mode
}
