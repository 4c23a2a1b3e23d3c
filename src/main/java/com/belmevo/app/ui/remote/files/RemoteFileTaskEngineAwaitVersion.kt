/*
 * Suspends the caller until the given signal deferred completes; returns nothing.
 */
package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CompletableDeferred

private suspend fun RemoteFileTaskEngine.awaitVersion(signal: CompletableDeferred<Unit>) {
    signal.await()
}
