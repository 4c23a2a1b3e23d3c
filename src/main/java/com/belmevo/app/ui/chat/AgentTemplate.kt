/*
 * Immutable value pairing a name with a description, equal when both match.
 */
package com.belmevo.app.ui.chat

internal data class AgentTemplate(val name: String, val description: String)
