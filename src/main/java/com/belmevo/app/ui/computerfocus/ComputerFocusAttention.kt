package com.belmevo.app.ui.computerfocus

/** What a Codex turn is waiting on the user for: an approval or a reply. */
enum class ComputerFocusAttention { APPROVAL, REPLY }
