/*
 * Enumerates the two rename-engine values, Claude and Codex, with no other state.
 */
package com.belmevo.app.ui.cc

enum class AgentSessionRenameEngine {
  Claude,
  Codex,
}
