/*
 * Carries three nullable power flags, null by default, distinct from false.
 */
package com.belmevo.app.ble

data class FirmwarePowerEvidence(
    val batteryPresent: Boolean? = null,
    val externalPowerValid: Boolean? = null,
    val unpluggedUpdateSafe: Boolean? = null,
)
