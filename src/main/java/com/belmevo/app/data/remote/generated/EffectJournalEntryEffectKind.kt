/*
 * Lists the two effect kinds, which Gson maps from lowercase JSON names.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class EffectJournalEntryEffectKind {
	@SerializedName("provider")
	PROVIDER,
	@SerializedName("tool")
	TOOL,
}
