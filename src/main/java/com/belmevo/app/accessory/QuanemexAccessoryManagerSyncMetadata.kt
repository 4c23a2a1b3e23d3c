/*
 * Saves a record's metadata to the account, then writes the returned instance key onto the local
 * accessory with the same peripheral address and persists the updated list. When a save under the
 * reject policy fails, it looks through the remote metadata for another instance with this device
 * id and publishes a collision.
 */
package com.belmevo.app.accessory

private suspend fun QuanemexAccessoryManager.syncMetadata(
    record: AccessoryRecord,
    collisionPolicy: String,
    deviceId: String
) {
    // A record already linked to account metadata is saved as a separate instance instead of being rejected
    val effectivePolicy = if (record.accountMetadataKey != null && collisionPolicy == "reject") {
        "separate"
    } else {
        collisionPolicy
    }
    val saved = runCatching {
        // The account key is sent when present; a record not yet linked falls back to its instance
        // key.
        api.saveAccessoryMetadata(
            record.accountMetadataKey ?: record.instanceKey,
            deviceId,
            record.customName,
            record.userNumber,
            record.note,
            record.shareSessionLabels,
            effectivePolicy
        )
    }
    saved.onSuccess { metadata ->
        val updated = _accessories.value.map { item ->
            if (item.peripheralAddress == record.peripheralAddress) {
                item.copy(accountMetadataKey = metadata.instanceKey)
            } else {
                item
            }
        }
        _accessories.value = updated
        persist(updated)
    }
    saved.onFailure {
        // Only the reject policy searches for a duplicate; this return leaves syncMetadata itself,
        // since onFailure is inline.
        if (effectivePolicy != "reject") {
            return
        }
        // A failed fetch gives null, so no collision is raised.
        val remote = runCatching { api.getAccessoryMetadata() }.getOrNull()
        // The device id matches case-insensitively, and the record's own key is excluded so it is
        // never flagged against itself.
        val duplicate = remote?.firstOrNull { item ->
            item.deviceId.equals(deviceId, ignoreCase = true) &&
                item.instanceKey != (record.accountMetadataKey ?: record.instanceKey)
        }
        if (duplicate != null) {
            _metadataCollision.value = collision(record.peripheralAddress, duplicate)
        }
    }
}
