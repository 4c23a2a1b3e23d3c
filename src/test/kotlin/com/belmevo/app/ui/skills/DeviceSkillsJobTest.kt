/*
 * Checks that the hosted agent is offered the phone's location tool only while the location skill
 * is enabled. The test grants location permission, simulates a GPS fix, connects a websocket,
 * starts DeviceToolBridge, and waits until the server lists location_current for this account. The
 * agent's first reply must quote the simulated coordinates; after the skill is switched off and
 * the tools are registered again, the tool disappears and the second reply must contain no tool
 * result.
 */
package com.belmevo.app.ui.skills

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.websocket.AgentMessageEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * SK2 against the stand-in: the hosted agent calls the phone's location tool while the skill is
 * on, and no longer once it is switched off on the phone.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSkillsJobTest {
    private val cloud = StandInAccount(paid = true)
    /**
     * Unconfined, so collection starts on the launching thread with no dispatcher of its own;
     * tearDown cancels it before the account closes.
     */
    private val collectors = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        collectors.cancel()
        cloud.close()
    }

    /** The tool names the stand-in holds for this phone. */
    private fun registered(): String =
        cloud.server.cloud.of(cloud.server.auth.account(StandInAccount.EMAIL)!!).deviceTools.values.joinToString()

    @Test
    fun theAgentUsesThePhonesLocationUntilTheSkillIsOff() {
        shadowOf(cloud.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = cloud.context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix at 48.85, 2.35 is what the first reply must quote.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; time = 1_000 })
        val ws = cloud.connect(relay = false)
        val replies = CopyOnWriteArrayList<AgentMessageEvent>()
        // Replies are gathered as they arrive so that the waits below can count them.
        collectors.launch { ws.agentMessage.collect { replies += it } }
        val bridge = DeviceToolBridge(cloud.context, ws)
        bridge.start()
        // The bridge registers tools asynchronously, so the message is sent only after the server
        // lists the tool.
        cloud.waitUntil("the tools registered") { registered().contains("location_current") }
        ws.sendText("where am I? use location_current", "main", "m1")
        cloud.waitUntil("the reply") { replies.size == 1 }
        // The reply content doubles as the failure message, so a wrong answer is shown in full.
        assertTrue(replies[0].content, replies[0].content.contains("location_current returned: Current location: 48.85, 2.35"))

        DeviceSkillPrefs.setEnabled(cloud.context, DeviceSkillId.LOCATION, false)
        // Called after the preference changes so that the server receives the reduced tool set.
        bridge.reregisterIfConnected()
        cloud.waitUntil("the tools registered again") { !registered().contains("location_current") }
        ws.sendText("and now? location_current", "main", "m2")
        cloud.waitUntil("the second reply") { replies.size == 2 }
        // Without the tool, the reply must not report any tool result.
        assertFalse(replies[1].content.contains("returned"))
        bridge.stop()
    }
}
