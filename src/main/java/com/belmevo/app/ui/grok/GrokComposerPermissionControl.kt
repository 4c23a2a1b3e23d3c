/*
 * Bundles current mode, available modes, switching flag and selection callback.
 */
package com.belmevo.app.ui.grok

data class GrokComposerPermissionControl(
    val current: String?,
    val modes: List<String>,
    val switching: Boolean,
    val onSelect: (String) -> Unit,
)
