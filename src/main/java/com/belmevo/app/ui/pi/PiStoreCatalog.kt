/*
 * Writes a catalog payload to disk under the owner and a key derived from the device.
 */
package com.belmevo.app.ui.pi

import com.belmevo.app.ui.kimi.ManagedAgentCatalogCache

internal suspend fun PiStore.writeCatalog(owner: String, device: String, payload: String) {
    disk.write(owner, ManagedAgentCatalogCache.key(device), payload)
}
