/*
 * Holds one named channel and whether it is turned on.
 */
package com.belmevo.app.ui.openclaw

data class OpenClawChannel(val name: String, val enabled: Boolean)
