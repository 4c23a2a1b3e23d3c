/*
 * Immutable value pairing a NAT kind and mapped address with mapped ports, local port and optional
 * step.
 */
package com.belmevo.app.ui.remote

data class RemoteNatProfile(
  val kind: String,
  val mappedAddress: String,
  val mappedPorts: List<Int>,
  val localPort: Int,
  val step: Long? = null,
)
