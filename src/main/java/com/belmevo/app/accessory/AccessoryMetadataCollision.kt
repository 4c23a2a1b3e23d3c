/*
 * Holds the stored metadata already tied to a peripheral address under an existing instance key.
 */
package com.belmevo.app.accessory

data class AccessoryMetadataCollision(
    val peripheralAddress: String,
    val existingInstanceKey: String,
    val existingCustomName: String?,
    val existingUserNumber: String?,
    val existingNote: String?,
    val existingShareSessionLabels: Boolean
)
