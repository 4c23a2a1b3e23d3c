package com.belmevo.app.voice

import com.belmevo.app.data.subscription.SubscriptionAccount

/**
 * Where an external audio capture goes: mode, session, account, send context
 * and whether it only fills a draft.
 */
data class ExternalAudioTarget(
    val mode: String,
    val sessionKey: String?,
    val account: SubscriptionAccount = SubscriptionAccount(),
    val sendContextJson: String? = null,
    val draftOnly: Boolean = false,
)
