/*
 * Holds one saved snapshot of an accessory, combining what the device reported through a
 * DeviceInfo with fields the user entered. The enrolled factory builds a fresh record from new
 * device data while carrying the user-entered fields over from an earlier record, so that
 * re-enrolling does not erase them.
 */
package com.belmevo.app.accessory

import ai.quanemex.devices.DeviceInfo

/**
 * As a data class, equality and copy cover every constructor property, including rssi and
 * lastSeenAtMillis, so two snapshots of the same device taken at different times compare unequal.
 */
data class AccessoryRecord(
    val peripheralAddress: String,
    val deviceId: String?,
    val advertisedName: String?,
    val customName: String?,
    val userNumber: String?,
    val note: String?,
    val shareSessionLabels: Boolean,
    val manufacturer: String?,
    val displayName: String?,
    val serialNumber: String?,
    val model: String,
    val firmwareVersion: String,
    val specVersion: String,
    val wireVersions: List<Int>,
    val profiles: List<String>,
    val capabilities: AccessoryCapabilities,
    val vendorNamespace: String?,
    val vendorFacts: List<AccessoryVendorFact>,
    val batteryLevel: Int?,
    val rssi: Int?,
    val connectionState: AccessoryConnectionState,
    val lastSeenAtMillis: Long,
    val accountMetadataKey: String? = null
) {
    /**
     * Computed on each read and not stored, so it stays out of equals and copy; lowercasing means
     * "AA:BB" and "aa:bb" both give "android:aa:bb".
     */
    val instanceKey: String get() = "android:${peripheralAddress.lowercase()}"

    companion object {
        /**
         * With previous null, as on a first enrollment, customName, userNumber, note and
         * accountMetadataKey come out null and shareSessionLabels false; nowMillis defaults to the
         * current wall-clock time.
         */
        fun enrolled(
            peripheralAddress: String,
            advertisedName: String?,
            info: DeviceInfo,
            batteryLevel: Int?,
            rssi: Int?,
            previous: AccessoryRecord?,
            nowMillis: Long = System.currentTimeMillis()
        ): AccessoryRecord {
            // deviceId is lowercased, display fields become null when no display is reported, a
            // missing vendor yields an empty fact list, and the state is always set to CONNECTED.
            return AccessoryRecord(
                peripheralAddress = peripheralAddress,
                deviceId = info.identity.deviceId?.toString()?.lowercase(),
                advertisedName = advertisedName,
                customName = previous?.customName,
                userNumber = previous?.userNumber,
                note = previous?.note,
                shareSessionLabels = previous?.shareSessionLabels ?: false,
                manufacturer = info.identity.manufacturer,
                displayName = info.identity.displayName,
                serialNumber = info.identity.serialNumber,
                model = info.model,
                firmwareVersion = info.firmwareVersion,
                specVersion = info.spec,
                wireVersions = info.wireVersions,
                profiles = info.profiles,
                capabilities = AccessoryCapabilities(
                    buttonCount = info.capabilities.buttonCount,
                    approvalButtonCount = info.capabilities.approvalButtonCount,
                    customButtonCount = info.capabilities.customButtonCount,
                    rotaryCount = info.capabilities.rotaryCount,
                    rotaryPressCount = info.capabilities.rotaryPressCount,
                    statusSlots = info.capabilities.statusSlots,
                    batteryService = info.capabilities.batteryService,
                    displayType = info.capabilities.display?.type,
                    displayWidth = info.capabilities.display?.width,
                    displayHeight = info.capabilities.display?.height,
                    haptics = info.capabilities.haptics
                ),
                vendorNamespace = info.vendor?.namespace,
                // Only the first 16 vendor facts are kept
                vendorFacts = (info.vendor?.facts ?: emptyList()).take(16).map { fact ->
                    AccessoryVendorFact(fact.key, fact.label, fact.value)
                },
                batteryLevel = batteryLevel,
                rssi = rssi,
                connectionState = AccessoryConnectionState.CONNECTED,
                lastSeenAtMillis = nowMillis,
                accountMetadataKey = previous?.accountMetadataKey
            )
        }
    }
}
