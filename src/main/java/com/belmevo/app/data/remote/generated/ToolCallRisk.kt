/*
 * Tool call risk levels, which Gson reads and writes as snake_case strings.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

@Suppress("unused")
enum class ToolCallRisk {
  @SerializedName("read_only_low_risk")
  READ_ONLY_LOW_RISK,
  @SerializedName("approval_required")
  APPROVAL_REQUIRED
}
