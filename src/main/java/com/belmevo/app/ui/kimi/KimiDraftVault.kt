/*
 * Keeps drafts in memory per scope, and saving an empty draft deletes its entry, so load then
 * returns a fresh empty draft.
 */
package com.belmevo.app.ui.kimi

class KimiDraftVault<T> {
    private val drafts = linkedMapOf<KimiDraftScope, KimiDraft<T>>()

    fun save(scope: KimiDraftScope, draft: KimiDraft<T>) {
        if (draft.isEmpty) {
            drafts.remove(scope)
        } else {
            drafts[scope] = draft
        }
    }

    fun load(scope: KimiDraftScope): KimiDraft<T> = drafts[scope] ?: KimiDraft()

    fun clear() = drafts.clear()

    /**
     * Moves a sessionless draft to the scope that gained a session, only when every other field
     * matches and the target holds no draft.
     */
    fun promote(from: KimiDraftScope, to: KimiDraftScope) {
        if (from.engine == to.engine && from.account == to.account && from.device == to.device &&
            from.source == to.source && from.server == to.server && from.startedAt == to.startedAt &&
            from.session == null && to.session != null && load(to).isEmpty
        ) {
            drafts.remove(from)?.let { drafts[to] = it }
        }
    }
}
