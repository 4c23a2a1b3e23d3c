/*
 * Gson maps the wire strings "created" and "replayed" onto these constants.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class MutationAckDisposition {
    @SerializedName("created")
    CREATED,

    @SerializedName("replayed")
    REPLAYED,
}
