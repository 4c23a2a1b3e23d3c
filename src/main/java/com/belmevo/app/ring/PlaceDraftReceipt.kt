/*
 * Merges the recorded text with the draft's composed text, which must be non-null, or returns
 * false with the recorded text if the requesting account has changed.
 */
package com.belmevo.app.ring

import com.belmevo.app.data.subscription.SubscriptionAccount

private suspend fun RingManager.placeDraftReceipt(
    account: SubscriptionAccount,
    recorded: String,
    combine: (String, String) -> Pair<Boolean, String>,
    snapshot: RingVoiceDraft,
): Pair<Boolean, String> =
    if (auth.requestAccount != account) false to recorded
    else combine(recorded, snapshot.composed!!)
