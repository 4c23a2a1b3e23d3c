/*
 * Holds one constant hex string named as a manifest SHA-256 digest.
 */
package com.belmevo.app.ui.remote.terminal

object TerminalResourceVersion {
    const val MANIFEST_SHA256 = "08b806b9aa64b2dd9bd070f08ef21af3c8fc4b7b86f921d58414803c56d9ba68"
}
