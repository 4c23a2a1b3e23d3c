/*
 * Kind of isolated effect, mapped by Gson from lowercase JSON strings.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class DeletionIsolatedEffectEvidenceEffectKind {
  @SerializedName("provider") PROVIDER,
  @SerializedName("tool") TOOL,
}
