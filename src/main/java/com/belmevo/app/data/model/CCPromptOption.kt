/*
 * Holds one prompt option: its index, its label and whether it is currently selected.
 */
package com.belmevo.app.data.model

data class CCPromptOption(
    val index: Int,
    val label: String,
    val selected: Boolean,
)
