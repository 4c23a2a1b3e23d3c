package com.belmevo.app.ui.dsh

internal class DshDraftVault<T> {
    private val drafts = mutableMapOf<DshDraftScope, DshDraft<T>>()

    fun save(scope: DshDraftScope, draft: DshDraft<T>) {
        // Saving an empty draft deletes the entry, so the map holds only non-empty drafts.
        if (draft.isEmpty) drafts.remove(scope) else drafts[scope] = draft
    }

    fun load(scope: DshDraftScope): DshDraft<T> = drafts[scope] ?: DshDraft()

    fun clear() = drafts.clear()

    // Moves a session-less draft onto a newly assigned session of the same owner,
    // unless that session already holds a draft of its own.
    fun promote(from: DshDraftScope, to: DshDraftScope) {
        if (from.account == to.account &&
            from.device == to.device &&
            from.ownerEpoch == to.ownerEpoch &&
            from.session == null &&
            to.session != null &&
            load(to).isEmpty
        ) {
            // If no session-less draft exists, nothing is removed and the target stays unchanged.
            drafts.remove(from)?.let { drafts[to] = it }
        }
    }
}
