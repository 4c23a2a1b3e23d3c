/*
 * Gson maps the JSON values "ignorable" and "required" onto these constants.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class EventEnvelopeCompatibility {
    @SerializedName("ignorable")
    IGNORABLE,
    @SerializedName("required")
    REQUIRED,
}
