/*
 * Removes the journal entry for id under the expected identity's account.
 */
package com.belmevo.app.ui.dsh

internal suspend fun DshStore.removeOpenJournal(
    id: String,
    expected: DshCommandIdentity,
) {
    removeJournal(id, expected.account)
}
