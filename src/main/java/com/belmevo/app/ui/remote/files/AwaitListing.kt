package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CompletableDeferred

/** Suspend until [waiter] is completed with a requested listing, then return it. */
internal suspend fun awaitListing(waiter: CompletableDeferred<RemoteFileListing>): RemoteFileListing =
    waiter.await()
