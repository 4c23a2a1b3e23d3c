/*
 * Passes the accepted stored frames for one session straight to the view model's store.
 */
package com.belmevo.app.ui.cursor

internal fun CursorConnectionViewModel.appendFramesAction(
    account: String,
    sessionId: String,
    accepted: List<CursorStoredFrame>,
    cacheOwner: Long
) = store.appendFrames(account, sessionId, accepted, cacheOwner)
