/*
 * Passes a pointer command's result to the pointer state under the lock, but only while the
 * transport session, owner and transfer flag still match.
 */
package com.belmevo.app.ring

import kotlinx.coroutines.sync.withLock

private suspend fun RingManager.applyPointerCommand(
    transportSession: Long,
    account: String,
    commandId: Long,
    success: Boolean,
) {
    lock.withLock {
        if (this@applyPointerCommand.transportSession != transportSession || owner != account || !canTransfer) return
        changePointer(account, transportSession) { it.writeComplete(commandId, success) }
    }
}
