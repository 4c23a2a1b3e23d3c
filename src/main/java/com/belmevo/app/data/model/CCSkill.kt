/*
 * Holds one skill's name, with a description and a source that may each be null.
 */
package com.belmevo.app.data.model

data class CCSkill(
    val name: String,
    val description: String?,
    val source: String?,
)
