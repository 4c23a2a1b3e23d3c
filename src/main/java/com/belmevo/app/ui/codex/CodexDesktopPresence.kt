package com.belmevo.app.ui.codex

/** Desktop reachability. */
enum class CodexDesktopPresence { ONLINE, OFFLINE }
