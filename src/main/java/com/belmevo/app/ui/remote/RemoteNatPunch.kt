/*
 * Bundles a RemoteNatProfile with a generation, token, extra mapped ports and an optional observed
 * host and port.
 */
package com.belmevo.app.ui.remote

data class RemoteNatPunch(
  val generation: String,
  val profile: RemoteNatProfile,
  val extraMappedPorts: List<Int>,
  val token: String,
  val observedHost: String? = null,
  val observedPort: Int? = null,
)
