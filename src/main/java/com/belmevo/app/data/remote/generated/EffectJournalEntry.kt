/*
 * Records one effect of an execution as a journal row, with its kind, state, request hash and
 * optional timestamps, decoded from JSON.
 */
package com.belmevo.app.data.remote.generated

data class EffectJournalEntry(
	val dispatchedAt: String?,
	val effectId: String,
	val effectKind: EffectJournalEntryEffectKind,
	val executionId: String,
	val finishedAt: String?,
	val preparedAt: String,
	val providerRequestId: String?,
	val requestHash: String,
	val resultHash: String?,
	val state: EffectJournalEntryState,
) {
	companion object {
		fun decode(json: String): EffectJournalEntry =
			FastClawNamedCodec.decodeNamed("EffectJournalEntry", json, EffectJournalEntry::class.java)
	}
}
