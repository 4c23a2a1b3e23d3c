/*
 * States a set_state mutation may carry, written as "active" or "archived" in JSON.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class ConversationMutationRequestMutationSetStateState {
    @SerializedName("active")
    ACTIVE,
    @SerializedName("archived")
    ARCHIVED,
}
