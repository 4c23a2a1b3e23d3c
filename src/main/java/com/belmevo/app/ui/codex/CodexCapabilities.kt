/*
 * Bundles a source's kind and versions with capability flags keyed by name.
 */
package com.belmevo.app.ui.codex

data class CodexCapabilities(
  val contractVersion: String = "codex-observer-contract/1",
  val sourceKind: String,
  val sourceVersion: String,
  val adapterVersion: String,
  val capabilities: Map<String, CodexCapabilityFlags>,
)
