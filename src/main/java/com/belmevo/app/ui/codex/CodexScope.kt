/*
 * Immutable grouping of account, source device, engine (defaults to "codex"), account binding,
 * runtime kind and thread.
 */
package com.belmevo.app.ui.codex

data class CodexScope(
  val quanemexAccountId: String,
  val sourceDeviceId: String,
  val engine: String = "codex",
  val codexAccountBinding: String,
  val runtimeKind: String,
  val threadId: String
)
