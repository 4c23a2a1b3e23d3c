/*
 * Lists the deletion states a receipt can report, each bound to its JSON name through Gson's
 * SerializedName.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class ConversationDeletedReceiptDeletionState {
    @SerializedName("deletion_started")
    DELETION_STARTED,
    @SerializedName("active_deleted")
    ACTIVE_DELETED,
    @SerializedName("backup_expiry_delayed")
    BACKUP_EXPIRY_DELAYED,
    @SerializedName("backup_expired")
    BACKUP_EXPIRED,
}
