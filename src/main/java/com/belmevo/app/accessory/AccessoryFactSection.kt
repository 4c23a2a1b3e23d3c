/*
 * A titled group of fact rows, identified by its section id.
 */
package com.belmevo.app.accessory

data class AccessoryFactSection(
    val id: String,
    val title: String,
    val rows: List<AccessoryFactRow>
)
