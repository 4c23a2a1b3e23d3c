package com.belmevo.app.ring

import androidx.room.Room
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.websocket.UnifiedWSManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * DV1: a ring in pairing mode is found, added and bound to the account; after the app starts
 * again it reconnects to the bound ring on its own; forgetting it drops it from the phone.
 * DV3: the bound ring's heartbeat shows its status; quiet mode and a vibration test reach it.
 */
@RunWith(RobolectricTestRunner::class)
class RingJobTest {
    private val account = StandInAccount()
    private val db = Room.inMemoryDatabaseBuilder(account.context, QuanemexDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun tearDown() = account.close()

    private val standIn = StandInRing(account.context)

    /** The ring, found by its advertisement and added: bound to the account and READY. */
    private fun boundRing(ws: UnifiedWSManager = account.connect(relay = true)): RingManager {
        standIn.grantBluetooth()
        val ring = ringManager(account, db, ws)
        ring.startDiscovery()
        standIn.advertise()
        assertEquals(listOf(standIn.device.address), ring.discovered.value.map { it.first })
        ring.add(standIn.device.address)
        standIn.connects()
        account.waitUntil("the bound ring") { ring.linkState.value == RingManager.Link.READY }
        return ring
    }

    @Test
    fun aRingIsFoundBoundReconnectedAndForgotten() {
        val ws = account.connect(relay = true)
        val ring = boundRing(ws)
        val cloud = account.server.cloud.of(account.server.account(StandInAccount.EMAIL)!!)
        assertEquals(standIn.hardware, cloud.hardware.keys.single())
        assertEquals(standIn.device.address, ring.boundAddress)

        // The app starts again: the bound ring (now claimed) reconnects without a new add.
        ring.cancelConnection()
        standIn.claimed = true
        val restarted = ringManager(account, db, ws)
        account.waitUntil("the reconnect") { shadowOf(standIn.device).bluetoothGatts.size == 2 }
        standIn.connects()
        account.waitUntil("the reconnected ring") { restarted.linkState.value == RingManager.Link.READY }

        restarted.disconnect(standIn.device.address, clearPairing = false)
        account.waitUntil("the forgotten ring") { restarted.boundAddress == null }
        assertEquals(RingManager.Link.IDLE, restarted.linkState.value)
        assertNull(restarted.discovered.value.firstOrNull())
    }

    @Test
    fun theRingReportsItsStatusAndTakesQuietModeAndAVibrationTest() {
        DeviceFeedback(account.context).setSilent(true)
        val ring = boundRing()
        // Quiet mode set on the phone reaches the ring when it connects.
        account.waitUntil("quiet mode sent") { standIn.wrote(RingProtocol.quiet(true)) }

        // A protocol-3 heartbeat: 80 %, charging, R2 tail.
        standIn.heartbeat(80)
        account.waitUntil("the status") { ring.status.value.fresh }
        assertEquals(80, ring.status.value.batteryPct)
        assertEquals(true, ring.status.value.charging)

        ring.testPulse()
        account.waitUntil("the vibration test") { standIn.wrote(RingProtocol.hapticTest()) }
        DeviceFeedback(account.context).setSilent(false)
        ring.cancelConnection()
    }
}
