/*
 * Runs the remote-control client against the account that StandInAccount sets up, which has one
 * host. The jobs covered are listing the host, its settings, terminal and media sessions,
 * clipboard, dictation and voice, pointer input, and file transfer. Each test signs in fresh, and
 * tearDown clears what the jobs saved. When a test needs the host's answers it uses controlling.
 * controlling builds a RemoteSessionController over a fake RemotePeerEngine and keeps the emit
 * callback handed to makeEngine, so the test can inject RemotePeerEvents as if the host sent them.
 * It also records every payload the phone sends. The order is fixed: connect, wait for configure,
 * open channels, present the picture, report controlReady, then send input.
 */
package com.belmevo.app.ui.remote

import ai.quanemex.remote.webrtc.NativeCandidate
import ai.quanemex.remote.webrtc.NativeIceServer
import android.Manifest
import android.app.Application
import com.belmevo.app.websocket.drainPreferenceWrites
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import com.belmevo.app.audio.OfflineFileStt
import com.belmevo.app.audio.StreamingSttTransport
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.data.remote.VoiceClipCloudSync
import com.belmevo.app.data.subscription.QuanemexCloudGooglePlayPurchaseVerifier
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.TestMicrophone
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.voice.PhoneMicrophoneOwner
import com.belmevo.app.voice.StreamingVoiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import com.belmevo.app.ui.remote.terminal.AccountTerminalOperations
import com.belmevo.app.ui.remote.terminal.TerminalController
import com.belmevo.app.ui.remote.terminal.TerminalPeer
import java.io.File
import java.util.UUID
import com.belmevo.app.ui.remote.files.RemoteFileConflictStrategy
import com.belmevo.app.ui.remote.files.RemoteFileDownloadRequest
import com.belmevo.app.ui.remote.files.RemoteFileEntry
import com.belmevo.app.ui.remote.files.RemoteFileFrame
import com.belmevo.app.ui.remote.files.RemoteFileFrameCodec
import com.belmevo.app.ui.remote.files.RemoteFileLocalFile
import com.belmevo.app.ui.remote.files.RemoteFileMessage
import com.belmevo.app.ui.remote.files.RemoteFilePut
import com.belmevo.app.ui.remote.files.RemoteFileTaskEngine
import com.belmevo.app.ui.remote.files.RemoteFileTaskState
import com.belmevo.app.ui.remote.files.RemoteFileUploadRequest
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote jobs against the stand-in server (R1 to R8); no peer Mac answers, so media and files stop at signalling
 *  unless a test plays the Mac's side through the peer. */
@RunWith(RobolectricTestRunner::class)
class RemoteControlStandInTest {
    /**
     * Rebuilt before every test, so no host or session state carries over.
     */
    private lateinit var account: StandInAccount
    /**
     * The remote API shares the account's auth, preferences and store.
     */
    private lateinit var api: RemoteControlApi

    /** Signed in with the app's socket up, which stores this device's id as the remote calls need. */
    @Before
    fun signIn() {
        account = StandInAccount()
        // Connecting without the relay is what stores this device's id.
        account.connect(relay = false)
        api = RemoteControlApi(account.auth, account.prefs, account.store)
    }

    // What the jobs set (the display mode, the remote settings) must not reach later test classes.
    @After
    fun tearDown() {
        // The account closes first, so nothing writes preferences while they are being cleared.
        account.close()
        // Waits for pending preference writes and clears them, so a delayed write cannot bring
        // back a display mode.
        drainPreferenceWrites(account.context, clear = true)
        // commit() is synchronous, so the remote settings are empty before the next test starts.
        account.context.getSharedPreferences("quanemex_remote", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun listsTheMacAndReleasesItsPrivacyScreen() = runBlocking {
        val owner = account.store.state.value.account
        // single() also asserts that the account has exactly one host.
        val mac = api.hosts(owner).single()
        assertEquals("Stand-in Mac", mac.displayName)
        val state = RemoteHostListState().loaded(listOf(mac))
        assertTrue(state.status(mac).canConnect)
        // The host starts with privacy active, so releasing it must be allowed.
        assertTrue(state.canReleasePrivacy(mac))
        api.releasePrivacy(owner, mac.id)
        // A fresh fetch, not the local state, must show privacy released.
        assertFalse(RemoteHostPrivacy.isActive(api.hosts(owner).single()))
    }

    @Test
    fun aMacsSettingsRenameSetQualityAndClipboardSyncAndRemoveIt() {
        val owner = account.store.state.value.account
        val mac = runBlocking { api.hosts(owner).single() }
        // The settings view model is built directly with the account's API, store and context.
        val settings = RemoteSettingsViewModel_Factory.newInstance(account.api, RemoteHostCoverRepository(account.context, account.store), account.store, account.context)
        runBlocking { settings.rename(mac.id, "Studio") }
        // The rename is read back from the server list.
        assertEquals("Studio", runBlocking { api.hosts(owner) }.single().displayName)
        settings.quality = RemoteQualityProfile.Sharp
        settings.clipboardSync = false
        // A second instance must read the quality and clipboard settings back, which shows they
        // were saved and not only held in memory.
        val reopened = RemoteSettingsViewModel_Factory.newInstance(account.api, RemoteHostCoverRepository(account.context, account.store), account.store, account.context)
        assertEquals(RemoteQualityProfile.Sharp, reopened.quality)
        assertFalse(reopened.clipboardSync)
        settings.remove(mac.id)
        // The wait also ends on an error, so a failed removal fails the assert below quickly
        // instead of timing out.
        account.waitUntil("the removal") { settings.removal.state.value.let { it.removedFor(mac.id) || it.errorFor(mac.id) != null } }
        assertTrue(settings.removal.state.value.removedFor(mac.id))
        // After removal the account has no hosts left.
        assertTrue(runBlocking { api.hosts(owner) }.isEmpty())
    }

    /** R8: the terminal opens a terminal-only session and signals on it; closing it ends the session. No peer answers. */
    @Test
    fun opensATerminalOnTheMac() {
        val owner = account.store.state.value.account
        val mac = runBlocking { api.hosts(owner).single() }
        var configured = false
        // A peer that never answers; configure only records that the session got far enough to set
        // it up.
        val peer = object : TerminalPeer {
            override suspend fun configure(servers: List<NativeIceServer>) { configured = true }
            override suspend fun setOffer(sdp: String) {}
            override suspend fun candidate(value: NativeCandidate) {}
            override suspend fun answer() = ""
            override suspend fun send(channel: String, bytes: ByteArray) = false
            override suspend fun close() {}
        }
        // The controller opens and closes terminal sessions through the account for this host; the
        // callbacks are unused here.
        val terminal = TerminalController(AccountTerminalOperations(api, account.store, owner), mac, { peer }, { _, _ -> }, {})
        terminal.connect()
        // singleOrNull, because there is at most one session for the host in this test.
        fun session() = runBlocking { api.sessions(owner, mac.id) }.singleOrNull()
        // The peer is set up once the session and its signalling socket are open.
        account.waitUntil("the terminal's peer") { configured }
        // The session's scopes are exactly ["terminal"], which makes it terminal-only.
        assertEquals(listOf("terminal"), session()!!.scopes)
        terminal.dispose()
        // dispose() returns before the server updates, so the test polls until the state reads
        // "closed".
        account.waitUntil("the closed terminal session") { session()?.state == "closed" }
    }

    /**
     * R5: the phone's clipboard reaches the Mac and the Mac's reaches the phone's, over the clipboard
     * channel as the media session wires it. The Mac's side is a stand-in: the same protocol, sending back.
     */
    @Test
    fun clipboardCrossesBothWays() {
        // Main.immediate runs launched work at once when already on the main thread; SupervisorJob
        // keeps one failed child from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // The sync reads its settings from the same preferences that tearDown clears.
        val sync = RemoteClipboardSync(account.context, account.context.getSharedPreferences("quanemex_remote", Context.MODE_PRIVATE), scope)
        val onMac = mutableListOf<String?>()
        // lateinit, because the phone's send lambda names mac before mac exists; the lambda only
        // runs later.
        lateinit var mac: RemoteClipboardSession
        // The phone sends straight into the host's receive and applies incoming content to the
        // system clipboard through sync.
        val phone = RemoteClipboardSession(sync.enabled.value, scope, { mac.receive(it); true }, sync::apply, sync::event)
        // The host side always has sync enabled and collects the text it receives.
        mac = RemoteClipboardSession(true, scope, { phone.receive(it); true }, { onMac += it.text; true }, {})
        // Feeding a Hello to the phone is what makes the other side count as accepting content.
        runBlocking { phone.receive(RemoteClipboardCodec.encode(RemoteClipboardFrame.Hello(RemoteClipboardHello(true)))) }
        assertTrue(phone.isAvailable && mac.isAvailable)
        val clipboard = account.context.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "from the phone"))
        // paste reads the system clipboard and hands it to sendExplicit; a non-null result counts
        // as sent.
        sync.paste { phone.sendExplicit(it) != null }
        account.waitUntil("the Mac's clipboard") { onMac.isNotEmpty() }
        assertEquals(listOf("from the phone"), onMac)
        runBlocking { mac.sendExplicit(RemoteClipboardContent.text("from the Mac")) }
        // The host's text must land on the phone's system clipboard.
        account.waitUntil("the phone's clipboard") { clipboard.primaryClip?.getItemAt(0)?.text == "from the Mac" }
        sync.close()
        // Cancelling the scope stops any coroutines that the two sessions launched.
        scope.cancel()
    }

    /** R6 (end the session): a connecting session is closed on the server when the viewer ends it. No peer answers. */
    @Test
    fun endingTheSessionClosesItOnTheServer() {
        val owner = account.store.state.value.account
        val mac = runBlocking { api.hosts(owner).single() }
        var configured = false
        // A peer that never answers, so the session can go no further than signalling.
        val engine = object : RemotePeerEngine {
            override suspend fun configure(servers: List<RemoteIceServer>, cellular: Boolean) { configured = true }
            override suspend fun updateNetwork(servers: List<RemoteIceServer>?, cellular: Boolean) {}
            override suspend fun setOffer(sdp: String) {}
            override suspend fun candidate(candidate: RemoteSignal.Candidate) {}
            override suspend fun answer() = ""
            override suspend fun send(channel: String, data: ByteArray) = false
            override suspend fun statistics() = emptyList<RemoteStatistic>()
            override suspend fun close() {}
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Advertises file.transfer.v2 as the session's capability.
        val operations = AccountRemoteSessionOperations(owner, api, account.prefs, RemoteRoomLink(api, account.store)) { listOf("file.transfer.v2") }
        val controller = RemoteSessionController(scope = scope, operations = operations, makeEngine = { engine })
        controller.connect(mac.id, RemoteQualityProfile.Balanced)
        account.waitUntil("the session's peer") { configured }
        val session = runBlocking { api.sessions(owner, mac.id) }.single()
        // Without an answer from the peer, the session stays in "signaling".
        assertEquals("signaling", session.state)
        controller.close()
        // The session is read by id, because after close() it may no longer be the host's only
        // session.
        account.waitUntil("the closed session") { runBlocking { api.session(owner, session.id) }.state == "closed" }
        scope.cancel()
    }

    /** R6 (jump to the agent): opening the Mac's computer-agent conversation switches the app to it and ends the session. */
    @Test
    fun jumpsToTheMatchingAgentConversationAndEndsTheSession() {
        val owner = account.store.state.value.account
        val mac = runBlocking { api.hosts(owner).single() }
        val context = account.context
        // allowMainThreadQueries, because the test calls the model from the main thread.
        val db = Room.inMemoryDatabaseBuilder(context, QuanemexDatabase::class.java).allowMainThreadQueries().build()
        val vault = AccountVoiceVault(context)
        val dictionary = DictionaryStore(context)
        // A full voice stack, since the session view model takes one even when the test does not
        // speak.
        val voice = StreamingVoiceManager(context, account.auth, StreamingSttTransport(), SttUploader(account.auth, OfflineFileStt(context)), dictionary,
            PhoneMicrophoneOwner(), account.store, vault, VoiceClipCloudSync(account.api, db.voiceRecordingDao(), vault, account.store))
        val display = AgentDisplayMode(account.prefs, account.api, account.store)
        val subscriptions = SubscriptionRepository(account.auth, account.api, account.store, QuanemexCloudGooglePlayPurchaseVerifier(account.api), context)
        val model = RemoteSessionViewModel_Factory.newInstance(context, api, account.api, account.prefs, RemoteRoomLink(api, account.store), account.store, voice,
            display, RemoteInteractionMemory(), RemoteFileTaskRegistry(context), RemoteHostCoverRepository(context, account.store), dictionary, subscriptions)
        // The model goes into a ViewModelStore so that clear() below calls onCleared, just as
        // leaving the screen would.
        val models = ViewModelStore().apply { put("remote", model) }
        // start(mac) makes the host the active entry.
        model.start(mac)
        val active = model.entry.value!!
        val target = RemoteAgentContext(engine = "computer", sourceDeviceId = mac.id, displayId = "1", surfaceId = "main")
        // Opening the computer engine's conversation on this host succeeds.
        assertTrue(model.open(active, target, RemoteAgentRow("conversation-1", mac.id, "Work"), null))
        // The app is switched to computer display mode.
        assertTrue(display.computer)
        // The remote session entry is gone, so the session ended.
        assertEquals(null, model.entry.value)
        models.clear()
        db.close()
    }

    /**
     * R5 (dictation and voice into the Mac): held speech from the microphone becomes text typed at the
     * Mac's cursor, polished for dictation, as the session view model joins the two coordinators to the
     * controller. The Mac's side is played through the peer: its channels open, its picture shows and it
     * reports control ready; what the phone types is read off the control channel.
     */
    @Test
    fun dictationAndVoiceTypeIntoTheMac() {
        // Recording needs this permission before the microphone can start.
        shadowOf(account.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val owner = account.store.state.value.account
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // The peer's emit is not needed; typed collects the payloads the phone sends.
        val (controller, _, typed) = controlling(scope)

        val context = account.context
        val db = Room.inMemoryDatabaseBuilder(context, QuanemexDatabase::class.java).allowMainThreadQueries().build()
        val vault = AccountVoiceVault(context)
        val microphone = StreamingVoiceManager(context, account.auth, StreamingSttTransport(), SttUploader(account.auth, OfflineFileStt(context)),
            DictionaryStore(context), PhoneMicrophoneOwner(), account.store, vault, VoiceClipCloudSync(account.api, db.voiceRecordingDao(), vault, account.store))
        // Presses, waits until the fed audio has all been heard, then releases, so no words are
        // cut off.
        fun hold(words: String, press: () -> Unit, release: () -> Unit) {
            val heard = TestMicrophone(words)
            press()
            account.waitUntil("the words heard") { heard.heardAll }
            release()
        }

        // Dictation types at the controller's current input target, can restore the previous
        // dictation, and polishes text through the account's API when polishing is enabled.
        val dictation = RemoteDictationCoordinator(scope, StreamingRemoteDictationCapture(microphone), { controller.inputTarget }, controller::commitText,
            controller::restoreDictation, { account.api.polishDictation(it, emptyList(), owner) }, { RemoteDictationCoordinator.polishEnabled(context) })
        // begin() must return true, meaning capture started.
        hold("please book a table for two", { assertTrue(dictation.begin()) }, dictation::release)
        account.waitUntil("the dictation typed") { dictation.state.value.phase is RemoteDictationPhase.Inserted }
        // The polished text, capitalised and ending with a full stop, was sent as keyboard.text.
        assertTrue(typed.any { "keyboard.text" in it && "Please book a table for two." in it })

        // Voice input has no polish step, so the raw words are typed.
        val voice = RemoteVoiceInputCoordinator(scope, StreamingRemoteVoiceCapture(microphone), { controller.inputTarget }, controller::commitText)
        hold("open the notes", { assertTrue(voice.begin()) }, voice::release)
        account.waitUntil("the voice typed") { typed.any { "keyboard.text" in it && "open the notes" in it } }
        // Waiting for Idle lets the coordinator finish before it is closed.
        account.waitUntil("the voice input done") { voice.state.value.phase == RemoteVoicePhase.Idle }

        dictation.close()
        voice.close()
        controller.close()
        // Clears the audio source fed to the recorder, so later tests hear nothing.
        ShadowAudioRecord.clearSource()
        db.close()
        scope.cancel()
    }

    /**
     * A session on the Mac as the session view model makes it, through the fake peer: the Mac's channels open, its
     * picture (1440x900) shows and it reports control ready. Gives the controller, the Mac's side of the peer and
     * what the phone sends it.
     */
    private fun controlling(
        scope: CoroutineScope,
        files: RemoteFileTaskEngine? = null,
        onMac: (channel: String, data: ByteArray) -> Unit = { _, _ -> },
    ): Triple<RemoteSessionController, (RemotePeerEvent) -> Unit, List<String>> {
        val owner = account.store.state.value.account
        val mac = runBlocking { api.hosts(owner).single() }
        // Thread-safe, because the engine's send runs in coroutines while the test thread reads
        // the list.
        val sent = CopyOnWriteArrayList<String>()
        var configured = false
        // Set when makeEngine runs, before connect reaches the engine, so the caller can inject
        // events from the host.
        lateinit var emit: (RemotePeerEvent) -> Unit
        val engine = object : RemotePeerEngine {
            override suspend fun configure(servers: List<RemoteIceServer>, cellular: Boolean) { configured = true }
            override suspend fun updateNetwork(servers: List<RemoteIceServer>?, cellular: Boolean) {}
            override suspend fun setOffer(sdp: String) {}
            override suspend fun candidate(candidate: RemoteSignal.Candidate) {}
            override suspend fun answer() = ""
            // Every send succeeds, is recorded as a string and is also passed to onMac.
            override suspend fun send(channel: String, data: ByteArray): Boolean { sent += String(data); onMac(channel, data); return true }
            override suspend fun statistics() = emptyList<RemoteStatistic>()
            override suspend fun close() {}
        }
        val operations = AccountRemoteSessionOperations(owner, api, account.prefs, RemoteRoomLink(api, account.store)) { listOf("file.transfer.v2") }
        val controller = RemoteSessionController(scope = scope, operations = operations, makeEngine = { emit = it; engine }, files = files)
        // connect runs in the scope; configure marks the point where the peer is set up.
        controller.connect(mac.id, RemoteQualityProfile.Balanced)
        account.waitUntil("the session's peer") { configured }
        // Opening the control and motion channels is what lets the controller offer a picture.
        emit(RemotePeerEvent.Channel("control", true))
        emit(RemotePeerEvent.Channel("motion", true))
        account.waitUntil("the Mac's picture") { controller.state.value.presentationContext.isNotEmpty() }
        // Presents a 1440x900 picture for the context the controller reported.
        controller.present(controller.state.value.presentationContext, 1440, 900, null)
        // inputEpoch 1 lets the controller start sending input.
        emit(RemotePeerEvent.Message("control", """{"type":"controlReady","inputEpoch":1}""".toByteArray()))
        // inputTarget becomes non-null once control is ready.
        account.waitUntil("control of the Mac") { controller.inputTarget != null }
        return Triple(controller, emit, sent)
    }

    /** R4: a touch clicks where it lands, the trackpad moves the pointer and a display switch asks the Mac for the other screen. */
    @Test
    fun touchTrackpadAndDisplaySwitchDriveTheMac() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val (controller, emit, sent) = controlling(scope)
        // Both displays have a 1440x900 frame and pixel size at origin 0,0, and only one is main.
        fun display(id: String, main: Boolean) =
            """{"id":"$id","frameX":0,"frameY":0,"frameWidth":1440,"frameHeight":900,"pixelWidth":1440,"pixelHeight":900,"isMain":$main}"""
        // Display 1 starts active.
        emit(RemotePeerEvent.Message("control", """{"type":"displayList","activeId":"1","displays":[${display("1", true)},${display("2", false)}]}""".toByteArray()))
        account.waitUntil("the Mac's displays") { controller.state.value.displays.size == 2 }
        // Each event once, however often the peer carried it.
        fun sentOf(kind: String) = sent.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }.filter { it.optString("kind") == kind }.distinctBy { it.getLong("sequence") }

        // With the picture and the display both 1440x900, the touch at 720, 450 is the centre.
        controller.directTouch(RemotePointerPoint(720.0, 450.0), RemoteTouchPhase.Began)
        controller.directTouch(RemotePointerPoint(720.0, 450.0), RemoteTouchPhase.Ended)
        account.waitUntil("the click") { sentOf("pointer.button").size == 2 }
        // A press followed by a release, in that order.
        assertEquals(listOf(true, false), sentOf("pointer.button").map { it.getBoolean("isDown") })
        // positionX equals the touch x, since the picture and the display have the same size.
        assertEquals(720.0, sentOf("pointer.button").first().getDouble("positionX"), 0.0)

        // Motion begins at time 1,000; three moves of +12 in x follow, 16 apart.
        controller.beginMotion(1_000)
        listOf(1_016L, 1_032L, 1_048L).forEach { controller.trackpadMotion(12.0, 0.0, it) }
        controller.endMotion()
        account.waitUntil("the pointer's move") { sentOf("pointer.move").isNotEmpty() }
        // Every pointer.move has a positive deltaX, following the rightward moves.
        assertTrue(sentOf("pointer.move").all { it.getDouble("deltaX") > 0 })

        controller.selectDisplay("2")
        account.waitUntil("the display switch") { sentOf("display.select").isNotEmpty() }
        // Exactly one display.select, for display 2.
        assertEquals("2", sentOf("display.select").single().getString("displayId"))
        // The host confirms the switch before the test expects the active display to change.
        emit(RemotePeerEvent.Message("control", """{"type":"displayActive","displayId":"2"}""".toByteArray()))
        account.waitUntil("the other display shown") { controller.state.value.activeDisplayId == "2" }
        controller.close()
        scope.cancel()
    }

    /**
     * R7: the Mac's files browsed, a folder made, a file renamed, downloaded, one uploaded and the folder deleted, over the
     * session's file channel with the phone's file tasks as the session view model makes them. The Mac's side is a stand-in
     * answering the file protocol from a folder.
     */
    @Test
    fun theMacsFilesAreBrowsedChangedAndTransferred() {
        val owner = account.store.state.value.account
        val mac = runBlocking { api.hosts(owner).single() }
        // The host's folder starts with a single notes.txt.
        val root = java.nio.file.Files.createTempDirectory("mac").toFile().apply { File(this, "notes.txt").writeText("from the Mac") }
        // The registry's engine for this owner and host is passed into controlling, so file frames
        // go through it.
        val files = RemoteFileTaskRegistry(account.context).engine(owner, mac.id)
        lateinit var emit: (RemotePeerEvent) -> Unit
        // Downloads that the host has announced and the phone has not yet accepted, by transfer
        // id.
        val sending = HashMap<UUID, File>()
        // Uploads in progress: the target file and the bytes received so far, by transfer id.
        val receiving = HashMap<UUID, Pair<File, java.io.ByteArrayOutputStream>>()
        // Sends a file message as if the host sent it on the "file" channel.
        fun reply(message: RemoteFileMessage) = emit(RemotePeerEvent.Message("file", RemoteFileFrameCodec.encode(message)))
        fun onMac(channel: String, data: ByteArray) {
            // Only the file channel is answered; control and motion traffic is ignored.
            if (channel != "file") return
            when (val frame = RemoteFileFrameCodec.decode(data)) {
                is RemoteFileFrame.Chunk -> receiving.getValue(frame.id).second.write(frame.payload)
                is RemoteFileFrame.Message -> when (val m = frame.message) {
                    is RemoteFileMessage.Ls -> File(m.path).listFiles()!!.sortedBy { it.name }
                        .map { RemoteFileEntry(it.name, it.isDirectory, it.length(), it.lastModified()) }
                        .let { reply(RemoteFileMessage.LsResult(m.requestId, m.path, it, 0, it.size)) }
                    is RemoteFileMessage.Exists -> reply(RemoteFileMessage.ExistsResult(m.requestId, m.names.filter { File(m.path, it).exists() }))
                    is RemoteFileMessage.Mkdir -> reply(RemoteFileMessage.OpDone(m.requestId, m.name.also { File(m.path, it).mkdir() }))
                    is RemoteFileMessage.Rename -> reply(RemoteFileMessage.OpDone(m.requestId, m.to.also { File(m.path, m.from).renameTo(File(m.path, it)) }))
                    is RemoteFileMessage.Delete -> reply(RemoteFileMessage.OpDone(m.requestId, null).also { m.paths.forEach { File(it).deleteRecursively() } })
                    is RemoteFileMessage.Put -> {
                        // The upload's target is its destination folder joined with its relative
                        // path.
                        receiving[m.put.id] = File(m.put.dest, m.put.rel.joinToString("/")) to java.io.ByteArrayOutputStream()
                        // Accepting at offset 0 asks for the whole file.
                        reply(RemoteFileMessage.Accept(m.put.id, 0))
                    }
                    is RemoteFileMessage.Eof -> receiving.remove(m.id)!!.let { (file, bytes) ->
                        file.writeBytes(bytes.toByteArray())
                        // The bytes are written only at Eof, and Done then names the file.
                        reply(RemoteFileMessage.Done(m.id, file.name))
                    }
                    is RemoteFileMessage.Get -> File(m.path).let {
                        // A download is announced with Put, and its bytes wait until the phone
                        // accepts.
                        sending[m.id] = it
                        // The file is announced with its size, modification time and KeepBoth for
                        // conflicts.
                        reply(RemoteFileMessage.Put(RemoteFilePut(m.id, m.task, null, listOf(it.name), false, it.length(), it.lastModified(), RemoteFileConflictStrategy.KeepBoth)))
                    }
                    is RemoteFileMessage.Accept -> sending.remove(m.id)!!.readBytes().let { bytes ->
                        emit(RemotePeerEvent.Message("file", RemoteFileFrameCodec.encodeChunk(m.id, 0, bytes)))
                        // The whole file goes in one chunk at index 0, and Eof carries its SHA-256
                        // as lowercase hex.
                        reply(RemoteFileMessage.Eof(m.id, java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }))
                    }
                    else -> Unit
                }
            }
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // The emit from controlling replaces the lateinit one, before onMac needs it to reply.
        val (controller, mine) = controlling(scope, files, ::onMac)
        emit = mine
        // Opening the file channel is what gives the engine its capabilities.
        emit(RemotePeerEvent.Channel("file", true))
        account.waitUntil("the file channel") { files.capabilities.value != null }
        // Runs a suspend call with a 10-second limit, so a missing reply fails the test instead of
        // hanging.
        fun <T> on(block: suspend () -> T) = runBlocking { withTimeout(10_000) { block() } }
        // Waits until the task with this id reaches Done.
        fun done(id: UUID) = account.waitUntil("the transfer") { files.tasks.value.single { it.id == id }.state == RemoteFileTaskState.Done }

        assertEquals(listOf("notes.txt"), on { files.list(root.path, 0) }.entries.map { it.name })
        on { files.makeDirectory(root.path, "Drafts") }
        on { files.rename(root.path, "notes.txt", "readme.txt") }
        // sortedBy(name) compares character codes, and "D" (68) sorts before "r" (114), so Drafts
        // is listed first.
        assertEquals(listOf("Drafts", "readme.txt"), on { files.list(root.path, 0) }.entries.map { it.name })
        val readme = File(root, "readme.txt")
        // download returns one task id per request, and single() checks there is exactly one.
        done(on { files.download(listOf(RemoteFileDownloadRequest(readme.path, false, readme.length(), readme.lastModified()))) }.single())
        // Where the registry keeps the phone's downloads.
        val downloads = account.context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS) ?: File(account.context.filesDir, android.os.Environment.DIRECTORY_DOWNLOADS)
        assertEquals("from the Mac", File(downloads, "readme.txt").readText())
        val phone = File(java.nio.file.Files.createTempDirectory("phone").toFile(), "photo.txt").apply { writeText("from the phone") }
        // Uploads into Drafts; the host writes the file under the request's destination path.
        done(on { files.upload(listOf(RemoteFileUploadRequest(RemoteFileLocalFile(phone), File(root, "Drafts").path))) }.single())
        assertEquals("from the phone", File(root, "Drafts/photo.txt").readText())
        on { files.delete(listOf(File(root, "Drafts").path)) }
        // Delete removes the folder with its contents.
        assertFalse(File(root, "Drafts").exists())
        controller.close()
        // The controller is closed before the file engine it was given.
        files.close()
        scope.cancel()
    }

    @Test
    fun aSessionOpensItsSignallingSocket() = runBlocking {
        val owner = account.store.state.value.account
        val mac = api.hosts(owner).single()
        // Creates a session directly with a random id, the Balanced profile and the file-transfer
        // capability.
        val bootstrap = api.createSession(owner, mac.id, UUID.randomUUID().toString(), RemoteQualityProfile.Balanced, listOf("file.transfer.v2"))
        // Signalling needs its own credential, issued for this session.
        val credential = api.signalCredential(owner, bootstrap.session.id)
        // The session id fills both id arguments of the request.
        val socket = RemoteNativeSignalSocket(api.signalRequest(credential.signalToken, bootstrap.session.id, bootstrap.session.id))
        // Sending a Join and a ping must both finish within 10 seconds.
        withTimeout(10_000) {
            socket.send(RemoteSignalCodec.encode(RemoteSignal.Join(bootstrap.session.id, bootstrap.session.id, mac.id)))
            socket.ping()
        }
        socket.close()
        // Closes the session on the server after its socket is closed.
        api.close(owner, bootstrap.session.id)
    }
}
