/*
 * Describes a remote display: id, frame origin and size, pixel size, main flag.
 */
package com.belmevo.app.ui.remote

data class RemoteDisplayInfo(
    val id: String,
    val frameX: Double,
    val frameY: Double,
    val frameWidth: Double,
    val frameHeight: Double,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val isMain: Boolean,
)
