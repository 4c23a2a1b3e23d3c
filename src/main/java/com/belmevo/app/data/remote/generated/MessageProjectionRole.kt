/*
 * Roles a message can have; Gson reads and writes each constant as its lowercase name.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class MessageProjectionRole {
    @SerializedName("user") USER,
    @SerializedName("assistant") ASSISTANT,
    @SerializedName("system") SYSTEM,
    @SerializedName("tool") TOOL
}
