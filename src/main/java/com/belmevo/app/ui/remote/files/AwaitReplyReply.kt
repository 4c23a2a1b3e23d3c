package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CompletableDeferred

/** Suspend until [waiter] is completed with a reply, then return it. */
internal suspend fun awaitReplyReply(waiter: CompletableDeferred<RemoteFileTransferEngine.Reply>): RemoteFileTransferEngine.Reply =
    waiter.await()
