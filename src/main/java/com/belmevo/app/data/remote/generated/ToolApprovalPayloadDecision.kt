/*
 * Two approval decisions, each mapped by Gson to its snake_case wire string.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

@Suppress("unused")
enum class ToolApprovalPayloadDecision {
  @SerializedName("approve_once")
  APPROVE_ONCE,
  @SerializedName("deny")
  DENY
}
