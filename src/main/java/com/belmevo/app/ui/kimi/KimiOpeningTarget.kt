/*
 * Holds a title and folder name, with value equality from the data class.
 */
package com.belmevo.app.ui.kimi

data class KimiOpeningTarget(
    val title: String,
    val folder: String,
)
