/*
 * Read, observe and action flags for one capability, plus an optional reason string.
 */
package com.belmevo.app.ui.codex

data class CodexCapabilityFlags(
  val read: Boolean,
  val observe: Boolean,
  val action: Boolean,
  val unavailableReason: String? = null,
)
