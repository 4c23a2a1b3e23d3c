/*
 * Assurance level of a device key receipt. @SerializedName maps each constant to its snake_case
 * wire string, so SOFTWARE_FALLBACK is written as "software_fallback".
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

public enum class DeviceKeyReceiptAssurance {
    @SerializedName("attested_secure_hardware")
    ATTESTED_SECURE_HARDWARE,
    @SerializedName("attested_hardware_backed")
    ATTESTED_HARDWARE_BACKED,
    @SerializedName("key_protected_step_up")
    KEY_PROTECTED_STEP_UP,
    @SerializedName("software_fallback")
    SOFTWARE_FALLBACK
}
