/*
 * Groups one remote session's parts: the owning account, the host, its controller, voice and
 * dictation coordinators, and file task engine.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.files.RemoteFileTaskEngine

class RemoteSessionEntry(
    val owner: SubscriptionAccount,
    val host: RemoteHost,
    val controller: RemoteSessionController,
    val voice: RemoteVoiceInputCoordinator,
    val dictation: RemoteDictationCoordinator,
    val files: RemoteFileTaskEngine,
)
