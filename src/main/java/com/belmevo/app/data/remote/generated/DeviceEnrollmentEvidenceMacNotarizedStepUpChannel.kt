/*
 * Mac step-up release channel, which Gson reads and writes as "beta" or "stable".
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

public enum class DeviceEnrollmentEvidenceMacNotarizedStepUpChannel {
    @SerializedName("beta")
    BETA,
    @SerializedName("stable")
    STABLE
}
