/*
 * Pairs an input target with its display id and frame version.
 */
package com.belmevo.app.ui.remote

data class RemoteAgentAdmission(
    val input: RemoteInputTarget,
    val displayId: String,
    val frameVersion: Long,
)
