/*
 * Lists resume outcomes, with Gson mapping each constant to its snake_case wire string.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class FastClawServerHelloResume {
    @SerializedName("continued")
    CONTINUED,

    @SerializedName("resync_required")
    RESYNC_REQUIRED,
}
