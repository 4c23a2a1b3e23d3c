/*
 * Immutable record of one thread's runtime: optional turn and owner, owner generation, status,
 * evidence, lease expiry in milliseconds and flags (empty by default).
 */
package com.belmevo.app.ui.codex

data class CodexRuntime(
  val threadId: String,
  val turnId: String? = null,
  val ownerId: String? = null,
  val ownerGeneration: String,
  val status: String,
  val evidence: String,
  val leaseExpiresAtMs: Long,
  val activeFlags: List<String> = emptyList(),
)
