/*
 * Lists the five states of a journaled effect, each of which Gson reads from its lowercase JSON
 * name.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class EffectJournalEntryState {
	@SerializedName("prepared")
	PREPARED,
	@SerializedName("dispatched")
	DISPATCHED,
	@SerializedName("completed")
	COMPLETED,
	@SerializedName("aborted")
	ABORTED,
	@SerializedName("unknown")
	UNKNOWN,
}
