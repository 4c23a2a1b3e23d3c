package com.belmevo.app.ring

import com.belmevo.app.offMain
import com.belmevo.app.waitForApp
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.belmevo.app.MainActivity
import com.belmevo.app.ble.mcubootImage
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.spokenOpusFrames
import com.belmevo.stubs.server.StandInServer
import io.runtime.mcumgr.managers.ImageManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The ring's screens in the app as it starts, against the stand-in server and a stand-in ring:
 * DV1 the device page's ring section scans (asking for Bluetooth first) and binds the ring it finds;
 * DV3 it shows a bound ring's status, takes a vibration test, fetches a recording left on the ring,
 * and writes a protocol-2 ring's firmware from a chosen file; DV2 a chat's plus menu offers the
 * ring draft for the open conversation, whose draft lands in its composer; AU2 the composer's mic
 * asks for the microphone.
 */
@RunWith(RobolectricTestRunner::class)
class RingScreensJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var main: MainActivity
    private val ring: RingManager get() = main.ringManager

    @After
    fun tearDown() {
        // Not blocking the main thread: the app's own pending writes run on its looper first.
        off { main.prefs.clear() }
        ring.cancelConnection()
        scenario?.close()
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    private fun off(block: suspend () -> Unit) = compose.offMain(block)

    private fun waitUntil(done: () -> Boolean) = compose.waitForApp(done)

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(what: SemanticsMatcher) {
        waitUntil { compose.onAllNodes(what and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(what and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Launched and signed in as the sign-in screen does it, in developer mode (the ring's entries show before a ring is bound). */
    private fun signedIn(paid: Boolean = false) {
        server.addAccount(EMAIL, "secret12")
        if (paid) server.account(EMAIL)!!.apply { plan = "plus_monthly"; planStatus = "active" }
        L10n.setLanguage("en")
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { main = it }
        compose.mainClock.autoAdvance = false
        off {
            main.prefs.setOnboardingDone(true)
            main.prefs.setDeveloperMode(true)
        }
        var signedIn: Result<String>? = null
        ViewModelProvider(main)[ChatViewModel::class.java].login(EMAIL, "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        signedIn!!.getOrThrow()
    }

    /** Settings, then My Devices, as a user opens the device page. */
    private fun openDevicePage() {
        tap(hasContentDescription(L10n.settings))
        tap(hasText(L10n.deviceMyDevices))
        waitUntil { shows(L10n.deviceManageTitle) }
    }

    /** [standIn] found and added by the app's ring manager: bound and READY. */
    private fun bind(standIn: StandInRing) {
        standIn.grantBluetooth()
        ring.startDiscovery()
        standIn.advertise()
        ring.add(standIn.device.address)
        waitUntil { shadowOf(standIn.device).bluetoothGatts.isNotEmpty() }
        standIn.connects()
        waitUntil { ring.linkState.value == RingManager.Link.READY }
    }

    @Test
    fun scanningForARingAsksForBluetoothThenBindsTheRingItFinds() {
        signedIn()
        val standIn = StandInRing(main)
        openDevicePage()

        tap(hasText(L10n.ringSearch))
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())
        assertFalse(ring.scanning.value)
        standIn.grantBluetooth()
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        waitUntil { ring.scanning.value }

        standIn.advertise()
        tap(hasText(L10n.ringUseSelected))
        waitUntil { shadowOf(standIn.device).bluetoothGatts.isNotEmpty() }
        standIn.connects()
        waitUntil { shows(L10n.ringReady) }
        assertEquals(standIn.hardware, server.cloud.of(server.account(EMAIL)!!).hardware.keys.single())
    }

    @Test
    fun theDevicePageShowsABoundRingTakesAVibrationTestAndFetchesARecordingLeftOnIt() {
        signedIn()
        val standIn = StandInRing(main)
        bind(standIn)
        standIn.heartbeat(80)
        waitUntil { ring.status.value.fresh }
        // A recording sealed by a route switch, its audio still on the ring.
        val owner = main.supabaseAuth.currentUserId!!
        val id = RecordingId("0".repeat(31) + "5")
        ring.store.recordSeal(owner, id, RingRecordStore.Seal(610, 3, 1, RingProtocol.SealReason.ROUTE_SWITCH), 1_700_000_000, 1)
        ring.store.setProtocol(owner, id, 3)
        ring.refreshOffline()
        openDevicePage()

        waitUntil { shows(L10n.ringReady) && shows("80%") }
        tap(hasText(L10n.ringTestHaptic))
        waitUntil { standIn.wrote(RingProtocol.hapticTest()) }
        assertTrue(shows(L10n.ringHapticNotice))
        tap(hasText(L10n.ringGotIt))

        tap(hasText(L10n.ringOfflineEntry(1)))
        tap(hasText(L10n.ringRetrieve))
        waitUntil { standIn.wrote(RingProtocol.retrieve(id)) }
    }

    @Test
    fun aProtocolTwoRingsFirmwareIsWrittenFromAChosenFile() {
        signedIn()
        val standIn = StandInRing(main, protocol = 2)
        bind(standIn)
        // Docked at 80 %: nothing holds the update back.
        standIn.heartbeat(80)
        waitUntil { ring.status.value.docked }
        openDevicePage()

        tap(hasText(L10n.ringUpdateChoose))
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File(main.cacheDir, "ring.bin").apply { writeBytes(mcubootImage(ByteArray(256) { it.toByte() })) }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // The ring is armed for the update and disarmed when it ends: this build has no SMP transport.
        waitUntil { standIn.wrote(RingProtocol.otaArm(false)) }
        assertTrue(standIn.wrote(RingProtocol.otaArm(true)))
        waitUntil { shows(L10n.ringUpdateReason(ImageManager.NO_TRANSPORT)) }
    }

    @Test
    fun theChatsPlusMenuOffersTheRingDraftForTheOpenConversationAndItsDraftLandsInTheComposer() {
        signedIn(paid = true)
        // The open conversation: the chat's session once it is known.
        val chat = ViewModelProvider(main)[ChatViewModel::class.java]
        waitUntil { chat.activeSessionKey.value.isNotBlank() }
        repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
        val target = RingConversation(chat.connectionMode.value, chat.activeSessionKey.value, "")
        tap(hasContentDescription(L10n.chatAttach))
        tap(hasText(L10n.ringUseConversation))
        waitUntil { ring.draftConversation.value == target }

        // A recording the ring made as a draft: transcribed, then placed in this composer.
        val owner = main.supabaseAuth.currentUserId!!
        val id = RecordingId("0".repeat(31) + "6")
        val record = spokenOpusFrames("hi ring").fold(ByteArray(0)) { all, frame -> all + byteArrayOf(frame.size.toByte()) + frame }
        val chunks = record.toList().chunked(256) { it.toByteArray() }
        chunks.forEachIndexed { i, data -> ring.store.putChunk(owner, RingProtocol.AudioChunk(id, i.toLong(), i * 256L, data, RingProtocol.crc32(data))) }
        ring.store.recordSeal(owner, id, RingRecordStore.Seal(record.size.toLong(), chunks.size.toLong(), RingProtocol.crc32(record), RingProtocol.SealReason.RELEASE), 1_700_000_000, 1)
        ring.store.markAcked(owner, id, 2)
        ring.store.setProtocol(owner, id, 3)
        ring.refreshOffline()
        waitUntil { ring.offline.value.any { it.id == id } }
        ring.sendOffline(id)
        waitUntil { ring.store.meta(owner, id)?.draft?.phase == "placed" && shows("hi ring") }
    }

    @Test
    fun holdingTheComposersMicAsksForTheMicrophone() {
        signedIn(paid = true)
        waitUntil { compose.onAllNodes(hasContentDescription(L10n.chatVoice)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription(L10n.chatVoice))[0].performTouchInput { down(center) }
        repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        compose.onAllNodes(hasContentDescription(L10n.chatVoice))[0].performTouchInput { up() }
    }

    private companion object {
        const val EMAIL = "ana@mail.example"
    }
}
