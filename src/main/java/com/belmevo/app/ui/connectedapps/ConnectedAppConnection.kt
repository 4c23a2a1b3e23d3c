/*
 * Describes one app connection with its tools and last check result.
 */
package com.belmevo.app.ui.connectedapps

data class ConnectedAppConnection(
  val id: String,
  val appId: String,
  val name: String,
  val label: String,
  val url: String,
  val auth: String,
  val state: String,
  val toolCount: Int,
  val checkedAt: Long? = null,
  val error: String? = null,
  val tools: List<ConnectedAppTool> = emptyList(),
  val stale: Boolean = false,
) {
  /**
   * True only when state is exactly connected and stale is false.
   */
  val verifiedAvailable: Boolean get() = state == "connected" && stale.not()
}
