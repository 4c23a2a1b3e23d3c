/*
 * One remote agent entry, whose directory defaults to an empty string.
 */
package com.belmevo.app.ui.remote

data class RemoteAgentRow(
    val id: String,
    val sourceDeviceId: String,
    val title: String,
    val directory: String = ""
)
