/*
 * Holds one tool's name, digest and mode as plain strings.
 */
package com.belmevo.app.ui.connectedapps

data class AppToolPolicy(
  val name: String,
  val digest: String,
  val mode: String,
)
