/*
 * One service tier: an identifier, a display name and an optional description.
 */
package com.belmevo.app.data.model

data class EngineServiceTier(val id: String, val name: String, val desc: String? = null)
