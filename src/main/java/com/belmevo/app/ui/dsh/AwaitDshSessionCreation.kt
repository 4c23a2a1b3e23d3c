package com.belmevo.app.ui.dsh

import com.belmevo.app.ui.share.ManagedShareNewDraft
import kotlinx.coroutines.Job

/** Waits for session creation and reports the new session, or abandons the draft if none was created. */
internal suspend fun awaitDshSessionCreation(
    creating: Job,
    store: DshStore,
    before: String,
    shareNew: ManagedShareNewDraft,
) {
    // The session is read only after creation has finished.
    creating.join()
    val created = store.state.value.sessionId
    // A blank id, or one equal to the id from before, means no new session, so the draft is
    // abandoned.
    if (created.isNotBlank() && created != before) {
        shareNew.created(created)
    } else {
        shareNew.abandoned()
    }
}
