/*
 * Names the two release gates; with Gson, each constant maps to its quoted wire string.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class ReleaseAuthorizationGateId {
    @SerializedName("fastclaw-mac-beta-v1")
    FASTCLAW_MAC_BETA_V1,

    @SerializedName("fastclaw-mac-stable-v1")
    FASTCLAW_MAC_STABLE_V1
}
