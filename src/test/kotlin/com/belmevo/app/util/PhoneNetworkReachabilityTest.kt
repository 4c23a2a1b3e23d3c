/*
 * Checks that PhoneNetworkReachability.online gives every caller the same flow object and that its
 * value follows the network. Robolectric's shadow ConnectivityManager starts with an active
 * network. The test calls onLost and then onAvailable on each registered callback by hand and
 * reads the value after each call.
 */
package com.belmevo.app.util

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneNetworkReachabilityTest {
    @Test
    fun everyCallerSharesOneFlowThatFollowsTheDefaultNetwork() {
        val context = RuntimeEnvironment.getApplication()
        val online = PhoneNetworkReachability.online(context)
        assertTrue(online.value)
        assertSame(online, PhoneNetworkReachability.online(context))
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        assertFalse(online.value)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue(online.value)
    }
}
