/*
 * Describes one tool an app exposes: whether it only reads, plus an optional digest.
 */
package com.belmevo.app.ui.connectedapps

data class ConnectedAppTool(
    val name: String,
    val description: String,
    val readOnly: Boolean,
    val descriptorDigest: String? = null,
)
