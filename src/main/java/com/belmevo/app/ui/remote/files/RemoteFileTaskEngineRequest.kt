/*
 * Suspends until the operation reply deferred completes, then returns its OpReply.
 */
package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CompletableDeferred

private suspend fun RemoteFileTaskEngine.request(
    waiter: CompletableDeferred<RemoteFileTaskEngine.OpReply>,
): RemoteFileTaskEngine.OpReply = waiter.await()
