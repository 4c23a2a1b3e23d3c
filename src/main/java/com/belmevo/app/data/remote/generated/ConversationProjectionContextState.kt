/*
 * Context states of a conversation, read from "ready" or "rebuilding" in JSON.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class ConversationProjectionContextState {
    @SerializedName("ready")
    READY,
    @SerializedName("rebuilding")
    REBUILDING,
}
