/*
 * Checks that the subscription store grants entitlement only through a refresh begun and completed
 * for the active account. beginRefresh returns a ticket, or null when signed out. complete applies
 * a server answer only while that ticket still matches the current account, and returns false
 * otherwise.
 */
package com.belmevo.app.data.subscription

import com.belmevo.app.data.model.SubscriptionInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Entitlement comes only from a confirmed server answer for the current account. */
class EntitlementTest {
    private fun info(plan: String, status: String) = SubscriptionInfo(plan, status, null, false)

    @Test
    fun onlyKnownPaidPlansInGoodStandingAreEntitled() {
        val store = AccountSubscriptionStore().apply { activate("u1") }
        fun confirm(plan: String, status: String): AccountSubscriptionState {
            // Each call runs a full refresh cycle, so every assertion reads a fresh confirmed
            // answer.
            store.complete(store.beginRefresh()!!, info(plan, status))
            return store.state.value
        }
        // past_due still entitles a paid plan; canceled does not, and an active enterprise plan
        // does not either.
        assertTrue(confirm("pro_monthly", "past_due").isEntitled)
        assertFalse(confirm("pro_monthly", "canceled").isEntitled)
        assertFalse(confirm("enterprise", "active").isEntitled)
        val free = confirm("free", "none")
        assertFalse(free.isEntitled)
        // A confirmed free plan locks the cloud composer when the server is read-only.
        assertTrue(free.isConfirmedFree && free.locksCloudComposer(serverReadOnly = true))
    }

    @Test
    fun aRefreshStartedForAnotherAccountCannotGrantEntitlement() {
        val store = AccountSubscriptionStore().apply { activate("u1") }
        val stale = store.beginRefresh()!!
        store.activate("u2")
        // The ticket begun for u1 is refused once u2 is active, so entitlement stays off.
        assertFalse(store.complete(stale, info("pro_yearly", "active")))
        assertFalse(store.state.value.isEntitled)
        // Signed out: nothing is fetched, so nothing can be entitled.
        store.activate(null)
        assertTrue(store.beginRefresh() == null)
    }
}
