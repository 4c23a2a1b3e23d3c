/*
 * Passes acceptance of an empty replay straight to the view model's store.
 */
package com.belmevo.app.ui.cursor

internal fun CursorConnectionViewModel.acceptEmptyReplayAction(
    account: String,
    sessionId: String,
    epoch: String,
    cacheOwner: Long
) = store.acceptEmptyReplay(account, sessionId, epoch, cacheOwner)
