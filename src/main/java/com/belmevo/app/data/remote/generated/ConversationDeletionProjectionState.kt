/*
 * Lists the deletion states a projection can report. For Gson, each @SerializedName maps a
 * snake_case wire string, such as backup_expired, to its constant.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

public enum class ConversationDeletionProjectionState {
    @SerializedName(value = "deletion_started") DELETION_STARTED,
    @SerializedName(value = "active_deleted") ACTIVE_DELETED,
    @SerializedName(value = "backup_expiry_delayed") BACKUP_EXPIRY_DELAYED,
    @SerializedName(value = "backup_expired") BACKUP_EXPIRED,
}
