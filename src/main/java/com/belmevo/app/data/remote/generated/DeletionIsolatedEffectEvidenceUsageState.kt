/*
 * Usage state of an isolated effect, mapped by Gson from snake_case JSON strings.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class DeletionIsolatedEffectEvidenceUsageState {
  @SerializedName("none") NONE,
  @SerializedName("estimated_upper_bound") ESTIMATED_UPPER_BOUND,
  @SerializedName("committed") COMMITTED,
}
