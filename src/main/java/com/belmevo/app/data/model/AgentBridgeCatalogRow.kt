/*
 * Describes a bridge on a login device. Its id joins device, engine and bridge into one
 * deduplication key.
 */
package com.belmevo.app.data.model

data class AgentBridgeCatalogRow(
    val engine: String,
    val bridgeId: String,
    val loginDeviceId: String,
    val machineName: String?,
    val version: String?,
    val state: String,
) {
    val id: String get() = "$loginDeviceId|$engine|$bridgeId"
}
