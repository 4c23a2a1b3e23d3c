/*
 * Holds a catalog, a resolved context, and separate in-progress and failure flags for the refresh,
 * resolve and bind steps, all starting empty or false.
 */
package com.belmevo.app.ui.remote

data class RemoteAgentPickerState(
    val catalog: RemoteAgentCatalog? = null,
    val resolved: RemoteAgentContext? = null,
    val refreshing: Boolean = false,
    val resolving: Boolean = false,
    val refreshFailed: Boolean = false,
    val resolutionFailed: Boolean = false,
    val binding: Boolean = false,
    val bindingFailed: Boolean = false
)
