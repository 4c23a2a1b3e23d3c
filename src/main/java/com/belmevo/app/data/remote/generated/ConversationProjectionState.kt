/*
 * Conversation lifecycle states, mapped from the JSON strings "active" and "archived".
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class ConversationProjectionState {
    @SerializedName("active")
    ACTIVE,
    @SerializedName("archived")
    ARCHIVED,
}
