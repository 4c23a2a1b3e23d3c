/*
 * Stores a device's encoded plan usage for the owner, under a key derived from the device.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.components.EngineUsagePolicy

internal fun KimiStore.writePlanUsage(
    owner: String,
    device: String,
    usage: EngineUsagePolicy.KimiPlanUsage,
) {
    paperDisk.write(owner, planUsageKey(device), usage.encode())
}
