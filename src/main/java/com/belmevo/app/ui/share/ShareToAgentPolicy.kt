package com.belmevo.app.ui.share

const val SHARE_ENGINE_CC = "cc"

const val SHARE_ENGINE_CODEX = "codex"

/**
 * Only the four ids from here through dsh are in SHARE_MANAGED_ENGINES. The cc, codex and main ids
 * are not.
 */
const val SHARE_ENGINE_KIMI = "kimi"
const val SHARE_ENGINE_OPENCODE = "opencode"
const val SHARE_ENGINE_PI = "pi"
const val SHARE_ENGINE_DSH = "dsh"
const val SHARE_ENGINE_MAIN = "main"

/** Engine ids treated as managed by the share chooser. */
val SHARE_MANAGED_ENGINES = listOf(SHARE_ENGINE_KIMI, SHARE_ENGINE_OPENCODE, SHARE_ENGINE_PI, SHARE_ENGINE_DSH)
