/*
 * Suspends until the waiter's reply deferred completes, then returns that reply.
 */
package com.belmevo.app.ui.remote.files

private suspend fun RemoteFileTaskEngine.awaitReply(waiter: RemoteFileTaskEngine.Waiter): RemoteFileTaskEngine.Reply =
    waiter.reply.await()
