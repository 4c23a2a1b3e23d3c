/*
 * Immutable value holding a support grant's identifiers and its timestamps as strings.
 */
package com.belmevo.app.ui.settings

data class SupportGrant(val id: String, val sessionId: String, val expiresAt: String, val createdAt: String)
