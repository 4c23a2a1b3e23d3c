/*
 * Two record states. Gson maps each one to the snake_case name in its @SerializedName.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

public enum class PendingCloudAckRecordState {
    @SerializedName("pending_cloud_ack") PENDING_CLOUD_ACK,
    @SerializedName("acked") ACKED,
}
