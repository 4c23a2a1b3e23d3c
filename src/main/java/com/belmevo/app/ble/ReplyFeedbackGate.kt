/*
 * Accepts each account and reply ID pair once, refusing accounts without a user ID and blank or
 * literal "null" IDs. Accepted pairs are kept in insertion order, with the oldest evicted past
 * maximumEntries, after which that pair is accepted again.
 */
package com.belmevo.app.ble

import com.belmevo.app.data.subscription.SubscriptionAccount

class ReplyFeedbackGate(private val maximumEntries: Int = 512) {
    private data class Key(val account: SubscriptionAccount, val replyId: String)

    private val seen = LinkedHashSet<Key>()

    init {
        require(maximumEntries > 0)
    }

    fun accept(account: SubscriptionAccount, replyId: String?): Boolean = synchronized(this) {
        if (account.userId == null || replyId.isNullOrBlank() || replyId == "null") {
            return false
        }
        if (!seen.add(Key(account, replyId))) {
            return false
        }
        while (seen.size > maximumEntries) {
            seen.remove(seen.first())
        }
        true
    }
}
