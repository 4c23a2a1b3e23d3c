/*
 * Passes incoming socket text to handleMessage only for the current session and subscription
 * account. It also logs a received-frame count to PhoneConnectionEvidence at most once a minute.
 */
package com.belmevo.app.websocket

import com.belmevo.app.data.remote.PhoneConnectionEvidence
import com.belmevo.app.data.subscription.SubscriptionAccount

internal suspend fun UnifiedWSManager.handleMessageEvent(
    myGen: Int,
    subscriptionAccount: SubscriptionAccount,
    trace: String,
    text: String,
) {
    // Drops frames from an older session generation or a switched account, so a stale socket
    // cannot feed the new session.
    if (sessionGeneration != myGen ||
        subscriptions.state.value.account != subscriptionAccount
    ) {
        return
    }
    evidenceReceived++
    if (System.currentTimeMillis() - lastEvidenceTraffic >= 60_000L) {
        lastEvidenceTraffic = System.currentTimeMillis()
        PhoneConnectionEvidence.record(
            trace,
            "traffic",
            mapOf("received" to evidenceReceived),
        )
    }
    handleMessage(text, subscriptionAccount)
}
