package com.belmevo.app.ui.settings

/** Engines that can stack on the coding heatmap. */
enum class UsageHeatmapEngine(val wire: String) {
    /**
     * encodeHidden stores these wire strings, so renaming one loses it from saved hidden sets.
     */
    CC("cc"),
    CODEX("codex"),
    GROK("grok"),
    CURSOR("cursor"),
    KIMI("kimi"),
    DSH("dsh"),
    PI("pi"),
    ;

    companion object {
        fun fromWire(raw: String): UsageHeatmapEngine? = entries.find { it.wire == raw }
    }
}
