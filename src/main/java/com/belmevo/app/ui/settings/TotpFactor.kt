/*
 * Holds one TOTP factor as an id plus an optional, nullable display name.
 */
package com.belmevo.app.ui.settings

data class TotpFactor(val id: String, val friendlyName: String?)
