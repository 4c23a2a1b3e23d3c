/*
 * States of a message, which Gson reads and writes as committed or redacted.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class MessageProjectionState {
    @SerializedName("committed") COMMITTED,
    @SerializedName("redacted") REDACTED
}
