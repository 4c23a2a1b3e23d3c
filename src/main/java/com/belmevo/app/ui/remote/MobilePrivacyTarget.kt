/*
 * Optional host and computer identifiers, plus a computer name, for mobile privacy.
 */
package com.belmevo.app.ui.remote

internal data class MobilePrivacyTarget(
  val hostId: String? = null,
  val computerId: String? = null,
  val computerName: String? = null,
)
