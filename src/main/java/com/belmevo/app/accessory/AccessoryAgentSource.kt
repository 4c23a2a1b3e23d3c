package com.belmevo.app.accessory

/** Agent sources, each bound to a fixed status slot. */
enum class AccessoryAgentSource(val slot: Int) { CLAUDE_CODE(0), CODEX(1) }
