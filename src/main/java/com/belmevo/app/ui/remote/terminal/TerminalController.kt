/*
 * Runs one remote terminal session for a host and relays it to a web page. connect asks the server
 * for a terminal session, checks the reply, configures a peer from makePeer and hands signalling
 * to runTerminalSignals. frame and password queue encoded frames for that peer. Page calls go
 * through sendPage, which holds back terminal output until loaded runs. Each disconnect or dispose
 * increments generation, and a coroutine that captured an older value stops acting once valid(id)
 * fails. A stop request disconnects first, then polls the server, and reconnects only after every
 * pending stop has settled.
 */
package com.belmevo.app.ui.remote.terminal

import ai.quanemex.remote.webrtc.NativeIceServer
import ai.quanemex.remote.webrtc.NativeRemoteEvent
import android.os.SystemClock
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteApiException
import com.belmevo.app.ui.remote.RemoteApiParser
import com.belmevo.app.ui.remote.RemoteHost
import com.belmevo.app.ui.remote.RemoteSignalSocket
import com.belmevo.app.util.L10n
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Builds a JSON object of string properties; a repeated key keeps its last value, because
 * addProperty replaces an existing member.
 */
internal fun objectOf(vararg pairs: Pair<String, String>): JsonObject =
    JsonObject().also { result -> pairs.forEach { (key, value) -> result.addProperty(key, value) } }

/**
 * Returns zh when L10n reports a Chinese locale, otherwise en.
 */
internal fun terminalCopy(en: String, zh: String): String = if (L10n.isZh()) zh else en

/**
 * makePeer is given the callback that feeds peer events into the current attempt's queue. page
 * receives a method name and a JSON argument for the web page. retryDelay maps the retry count to
 * a wait: with the default, retries 1, 2 and 3 wait 1.5 s, 3 s and 4.5 s.
 */
class TerminalController(
    operations: TerminalOperations,
    host: RemoteHost,
    private val makePeer: (((NativeRemoteEvent) -> Unit) -> TerminalPeer),
    private val page: (String, JsonObject) -> Unit,
    private val invalidate: () -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    internal val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val retryDelay: (Int) -> Long = { it * 1_500L },
    internal val stopPollMillis: Long = 3_000L
) {
    internal val operations: TerminalOperations = operations
    val owner: SubscriptionAccount = operations.owner
    val host: RemoteHost = host
    // SupervisorJob keeps one failed child from cancelling its siblings; disposeTerminal cancels
    // the whole scope when it finishes.
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)
    internal val mutableStatus: MutableStateFlow<String> = MutableStateFlow(terminalCopy("Connecting…", "正在连接…"))
    val status: StateFlow<String> = mutableStatus.asStateFlow()

    private var disposed = false
    internal var foreground = true
    // Incremented by every disconnect and by dispose. Coroutines capture it and check it through
    // valid(id), so work begun for an older connection does nothing.
    private var generation = 0L
    // Set once by loaded; before that, sendPage buffers only terminal output in pending.
    private var pageReady = false
    // Counts automatic retries since the last manual connect; failed schedules no more once it
    // reaches three.
    private var retries = 0
    private var attempt: Job? = null
    private var retry: Job? = null
    // Unsettled stop jobs by stop id; while any remain, connect only shows a waiting status.
    internal val stops: MutableMap<String, Job> = LinkedHashMap()
    // These three are cleared on every disconnect and on dispose; frame needs context, and
    // password needs common and a fresh challenge.
    internal var common: JsonObject? = null
    internal var context: JsonObject? = null
    internal var challenge: JsonObject? = null
    internal var challengeReceivedAt = 0L
    private var peer: TerminalPeer? = null
    private var socket: RemoteSignalSocket? = null
    private var queue: Channel<suspend () -> Unit>? = null
    private var transportId: String? = null
    // Bytes accepted by frame but not yet sent; capped at 256 KiB and reset to zero by
    // disconnectTransport.
    private var queuedBytes = 0
    private var pendingBytes = 0
    // Last known status per stop id, replayed to the page by loaded and cleared only by dispose.
    private val stopStates = LinkedHashMap<String, String>()
    private var pending = mutableListOf<Pair<String, JsonObject>>()
    // Run on every disconnect and on dispose so that a password held elsewhere can be discarded.
    var clearPassword: () -> Unit = {}

    val callbackGeneration: Long
        get() = generation

    // False once dispose has run, or once operations report that this controller is no longer
    // current.
    fun isCurrent(): Boolean = !disposed && operations.isCurrent()

    // Work launched for generation id may act only while the controller is current, in the
    // foreground and not reconnected since.
    internal fun valid(id: Long): Boolean = isCurrent() && foreground && generation == id

    init {
        // Feeds every value of operations.current to DisposeWhenInactive for as long as the scope
        // lives.
        scope.launch {
            operations.current.collect(DisposeWhenInactive(this@TerminalController))
        }
    }

    fun loaded() {
        // Runs at most once per controller, because pageReady stays true afterwards.
        if (!isCurrent() || pageReady) return
        pageReady = true
        // The start message goes first so the page has the context before buffered output arrives;
        // stop states are replayed last.
        context?.also { sendPage("start", startArgument(it)) }
        val delayed = pending
        pending = mutableListOf()
        pendingBytes = 0
        delayed.forEach { sendPage(it.first, it.second) }
        stopStates.forEach { (id, status) -> sendPage("stopUpdate", objectOf("stopId" to id, "status" to status)) }
    }

    // Wraps the session context with the host's display name and a locale tag of zh-CN or en.
    internal fun startArgument(value: JsonObject): JsonObject = JsonObject().apply {
        add("context", value)
        addProperty("hostName", host.displayName)
        addProperty("locale", if (L10n.isZh()) "zh-CN" else "en")
    }

    internal fun sendPage(method: String, argument: JsonObject = JsonObject()) {
        // Once disposed, nothing reaches the page; once the page is ready, every method is
        // forwarded at once.
        if (!isCurrent()) return
        if (pageReady) {
            page(method, argument)
            return
        }
        // Only terminal output is buffered until the page has loaded.
        if (method != "receive") return
        // Size is estimated as the length of the JSON text in chars, not in bytes.
        val estimated = argument.toString().length
        // Buffering more than 4,096 messages or more than 16 MiB of estimated text ends the
        // connection without retry; for example, with 16 MiB already held, any further message
        // fails.
        if (pending.size >= 4_096 || pendingBytes + estimated > 16 * 1_024 * 1_024) {
            failed(false)
            return
        }
        // The first buffered message starts a 15 s watchdog. If the page is still not ready by
        // then and the same connection is still valid, the connection fails without retry.
        if (pending.isEmpty()) {
            val id = generation
            scope.launch {
                delay(15_000)
                if (valid(id) && !pageReady && pending.isNotEmpty()) failed(false)
            }
        }
        pending.add(method to argument)
        pendingBytes += estimated
    }

    // Does nothing when disposed or in the background. manual resets the retry count, so a user
    // retry gets three automatic retries again.
    fun connect(manual: Boolean = false) {
        if (!isCurrent() || !foreground) return
        // A pending stop blocks reconnecting; stopJob calls connect itself once the last stop
        // settles.
        if (stops.isNotEmpty()) {
            mutableStatus.value = terminalCopy("Waiting for the computer to confirm the stop request…", "正在等待电脑确认结束请求…")
            return
        }
        if (manual) retries = 0
        // Disconnecting first bumps generation so the previous attempt's callbacks stop acting,
        // and the page is then told that delivery of earlier input is unknown.
        disconnectTransport()
        sendPage("disconnect", objectOf("reason" to "delivery_unknown", "locale" to if (L10n.isZh()) "zh-CN" else "en"))
        val id = generation
        mutableStatus.value = terminalCopy("Connecting…", "正在连接…")
        attempt = scope.launch { connectAttempt(id) }
    }

    // Requests a terminal-only session and verifies that the reply matches this host, device,
    // scope and purpose. It then opens the signal socket and the peer and stays inside
    // runTerminalSignals until that returns or throws. Failures end in failed and are retried
    // automatically unless the server answered with a status other than 500, 502 or 504.
    private suspend fun connectAttempt(id: Long) {
        var ticketBytes = ByteArray(0)
        try {
            val deviceId = operations.deviceId()
            val requestBody = JsonObject().apply {
                addProperty("hostId", host.id)
                addProperty("requestId", UUID.randomUUID().toString())
                addProperty("purpose", "terminal")
                add("scopes", JsonArray().apply { add("terminal") })
                add(
                    "requestedCapabilities",
                    JsonObject().apply {
                        listOf("terminal.pty.v1", "session.terminalOnly.v1", "terminal.snapshot.xterm.v1")
                            .forEach { addProperty(it, true) }
                    }
                )
            }
            val raw = operations.request("POST", listOf("sessions"), requestBody)
            val session = RemoteApiParser.bootstrap(raw)
            if (!valid(id)) {
                // The attempt is stale; release the session, ignoring any failure.
                runCatching { operations.close(session.session.id) }
                return
            }
            // Any mismatch throws TerminalFailure, which the catch below treats as retryable.
            demand(session.session.hostId == host.id && session.session.controllerDeviceId == deviceId)
            demand(session.session.scopes == listOf("terminal"))
            demand(raw.get("session").asJsonObject.get("purpose").asString == "terminal")
            // The ticket is removed from the parsed reply so only the byte copy stays in this
            // method, and the finally block zeroes that copy.
            val ticket = raw.remove("ticket").asString
            ticketBytes = ticket.toByteArray(Charsets.UTF_8)
            val sessionNonce = UUID.randomUUID().toString()
            transportId = session.session.id
            // A session without a signal credential fails here and is retried like other local
            // failures.
            val credential = session.signalCredential ?: throw TerminalFailure()
            val signal = operations.signal(credential.signalToken, session.session.id)
            socket = signal
            val events = TerminalEventQueue(clock)
            val failed = AtomicBoolean(false)
            // When the event queue refuses an event, the compare-and-set lets only the first
            // refusal schedule failIfValid for this attempt.
            val currentPeer = makePeer { event ->
                if (!events.offer(event) && failed.compareAndSet(false, true)) {
                    scope.launch { failIfValid(id) }
                }
            }
            peer = currentPeer
            currentPeer.configure(session.iceServers.map {
                NativeIceServer(
                    it.urls,
                    it.username,
                    it.credential
                )
            })
            // Holds at most 128 pending sends. frame uses trySend, so a full channel makes frame
            // throw instead of waiting.
            val outbound = Channel<suspend () -> Unit>(128)
            queue = outbound
            // coroutineScope keeps connectAttempt suspended until runTerminalSignals and all its
            // children finish, so the finally below runs only afterwards.
            coroutineScope {
                runTerminalSignals(this@TerminalController, id, signal, currentPeer, outbound, events, sessionNonce, session, Ref.ObjectRef<ByteArray>().also { it.element = ticketBytes }, deviceId.orEmpty())
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that cancelling attempt is not reported as a failure.
            throw error
        } catch (error: Exception) {
            // A stale attempt fails silently; the newer connection owns the status.
            if (!valid(id)) return
            // Server errors other than 500/502/504 are not retried automatically.
            val expiredSession = error is RemoteApiException && error.status != null && error.status != 500 &&
                error.status != 502 && error.status != 504
            // Example: a 502 or a plain TerminalFailure leads to failed(true) and a retry, while a
            // 409 leads to failed(false) and the 409 message below.
            failed(!expiredSession)
            // This message replaces the generic disconnect text that failed has just set.
            if (error is RemoteApiException && expiredSession) mutableStatus.value = when (error.status) {
                401, 403 -> terminalCopy("Terminal access was denied. Check your account and computer permissions.", "终端访问被拒绝，请检查账号及电脑终端权限。")
                404, 503 -> terminalCopy(
                    "Terminal is unavailable. Update the computer and server, and enable terminal access on the computer.",
                    "终端暂不可用。请升级电脑端及服务，并在电脑本机开启终端权限。"
                )
                409 -> terminalCopy("Computer terminal is not ready or is waiting for a stop receipt. Try again after the computer reconnects.", "电脑终端尚未就绪或正在等待结束确认，请待电脑恢复后重试。")
                else -> terminalCopy("Could not connect. Retry when the computer is available.", "连接失败，请在电脑可用后重试。")
            }
        } finally {
            ticketBytes.fill(0)
        }
    }

    // Tears down the current connection in place and increments generation, so queued sends,
    // pending watchdogs and callbacks of the old connection no longer pass valid. The suspend
    // overload closes the old peer and transport afterwards.
    private fun disconnectTransport() {
        generation += 1
        retry?.cancel(); retry = null
        attempt?.cancel(); attempt = null
        queue?.close(); queue = null
        queuedBytes = 0
        socket?.close(); socket = null
        val oldPeer = peer; peer = null
        val oldTransport = transportId; transportId = null
        common = null
        context = null
        challenge = null
        clearPassword()
        pending.clear()
        pendingBytes = 0
        scope.launch { disconnectTransport(oldPeer, oldTransport) }
    }

    // Disconnects and tells the page why. When auto is set and the controller is in the
    // foreground, it schedules up to three reconnects through retryDelay; with auto false, the
    // retry count is left as it is.
    fun failed(auto: Boolean, reason: String = "input_delivery_unknown") {
        if (!isCurrent()) return
        disconnectTransport()
        sendPage("disconnect", objectOf("reason" to reason, "locale" to if (L10n.isZh()) "zh-CN" else "en"))
        mutableStatus.value = terminalCopy("Disconnected · picture may be stale. Input was not resent.", "已断开 · 画面可能过时，未重发输入。")
        if (auto && foreground && retries < 3) {
            retries += 1
            // The retry calls connect without manual, so the count keeps growing until a manual
            // connect resets it.
            retry = scope.launch { delay(retryDelay(retries)); connect() }
        }
    }

    // Repeated calls with the same value do nothing. Going to the background disconnects without
    // retry; returning starts a fresh connect.
    fun foreground(active: Boolean) {
        if (foreground == active || !isCurrent()) return
        foreground = active
        if (!active) failed(false) else connect()
    }

    // Checks one outbound frame from the page and queues it for the peer. The bytes must decode as
    // a controller-sent application frame for the current transport and context. A frame for
    // another transport is dropped silently; any other failed check throws TerminalFailure.
    fun frame(channel: String, bytes: ByteArray) {
        if (!isCurrent() || !foreground) return
        val id = generation
        val frame = TerminalWire.decode(bytes, channel)
        demand(frame.type in TerminalWire.application)
        val activeContext = context ?: return
        if (frame.header.get("transportId") != activeContext.get("transportId")) return
        TerminalWire.context(frame, activeContext)
        TerminalWire.direction(frame, false)
        val currentPeer = peer ?: return
        // Example: with 200 KiB already queued, a 60 KiB frame would reach 260 KiB and is
        // rejected.
        demand(queuedBytes + bytes.size <= 256 * 1_024)
        queuedBytes += bytes.size
        // The send checks validity again when it runs, and it releases its byte count only if no
        // disconnect has reset the counter in between.
        val item: suspend () -> Unit = {
            try { demand(valid(id)); demand(currentPeer.send(channel, bytes)) }
            finally { if (generation == id) queuedBytes -= bytes.size }
        }
        val sent = queue?.trySend(item)?.isSuccess == true
        // A refused trySend hands its bytes back at once, before the failure is thrown.
        if (!sent) queuedBytes -= bytes.size
        demand(sent)
    }

    // True only for the challenge id currently held, with common present, while current and in the
    // foreground; the time since receipt must be from 0 to 59,999 ms.
    fun hasChallenge(id: String): Boolean {
        val value = challenge ?: return false
        // A challenge is only answerable within a minute of receipt.
        return isCurrent() && foreground && common != null && value["challengeId"].asString == id &&
            (clock() - challengeReceivedAt) in 0 until 60_000
    }

    // Sends the typed password as a nativeAuthSubmit frame answering challenge id. chars and every
    // byte copy are zeroed whether or not this succeeds. A failed check throws TerminalFailure,
    // while a failed send ends the connection without retry.
    fun password(id: String, chars: CharArray) {
        var secret = ByteArray(0)
        try {
            demand(hasChallenge(id))
            val value = challenge!!
            // The challenge is consumed before encoding, so a failed answer cannot be submitted
            // twice.
            challenge = null
            // REPORT makes malformed input, such as an unpaired surrogate, throw rather than be
            // replaced.
            val encoded = Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(chars))
            secret = ByteArray(encoded.remaining()).also { encoded.get(it) }
            if (encoded.hasArray()) encoded.array().fill(0)
            // The encoded password must be 1 to 4,096 bytes, the same payload bounds that decode
            // enforces for nativeAuthSubmit.
            demand(secret.size in 1..4096)
            val header = common!!.deepCopy().apply {
                addProperty("requestId", UUID.randomUUID().toString())
                addProperty("type", "nativeAuthSubmit")
                addProperty("challengeId", id)
                add("lockEpoch", value["lockEpoch"].deepCopy())
            }
            val currentGeneration = generation
            val currentPeer = peer ?: throw TerminalFailure()
            // postAuth true lets the validating decode inside encode accept a nativeAuthSubmit
            // header.
            val frame = TerminalWire.encode(header, secret, true)
            // UNDISPATCHED runs the send at once, up to its first suspension, instead of waiting
            // for the dispatcher; the finally zeroes the frame bytes afterwards.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    demand(valid(currentGeneration))
                    demand(currentPeer.send("terminal-control-v1", frame))
                } catch (error: Exception) {
                    if (valid(currentGeneration)) failed(false)
                } finally {
                    frame.fill(0)
                }
            }
        } finally {
            // Wipe the plaintext password from memory.
            secret.fill(0); chars.fill('\u0000')
        }
    }

    // Asks the computer to stop a PTY. The epoch must equal the current context's managerEpoch. A
    // stop id already in flight is ignored, and at most 128 running and 4,096 remembered stops are
    // allowed.
    fun stop(ptyId: String, epoch: String, stopId: String) {
        demand(isCurrent() && context?.get("managerEpoch")?.asString == epoch)
        if (stops.containsKey(stopId)) return
        demand(stops.size < 128 && stopStates.size < 4_096)
        val body = objectOf("stopId" to stopId, "managerEpoch" to epoch, "ptyId" to ptyId)
        // The connection is dropped first, with reason stops_pending, and connect refuses to
        // reconnect until the stop settles.
        failed(false, "stops_pending")
        updateStop(stopId, "unknown")
        mutableStatus.value = terminalCopy(
            "Waiting for the computer to confirm the stop request…",
            "正在等待电脑确认结束请求…"
        )
        // Started lazily so the job is in stops before its body runs. Otherwise a body that failed
        // before its first suspension could remove the entry before it was added.
        val job = scope.launch(start = CoroutineStart.LAZY) { stopJob(body, stopId, epoch, ptyId) }
        stops[stopId] = job
        job.start()
    }

    /**
     * Asks the computer to stop the PTY, then polls every 2 s until the stop is settled (any status
     * but "pending"). Once no stop is left the terminal may connect again.
     */
    private suspend fun stopJob(body: JsonObject, stopId: String, epoch: String, ptyId: String) {
        try {
            var reply = operations.request("POST", listOf("stops"), body)
            while (reply.get("status")?.asString == "pending") {
                updateStop(stopId, "pending")
                delay(2_000)
                reply = operations.request("GET", listOf("stops", stopId))
            }
            // A reply without a status is recorded as unknown.
            updateStop(stopId, reply.get("status")?.asString ?: "unknown")
        } catch (error: CancellationException) {
            // Rethrown so that cancellation by dispose is not recorded as a failed stop.
            throw error
        } catch (_: Exception) {
            updateStop(stopId, "unknown")
        } finally {
            stops.remove(stopId)
        }
        // Only the last settled stop reconnects, and it does so as a manual connect, so the retry
        // count starts over.
        if (stops.isEmpty() && isCurrent()) connect(manual = true)
    }

    // Remembers the status for replay by loaded, then sends it. Before the page loads, sendPage
    // drops it, so only that replay delivers it.
    internal fun updateStop(id: String, status: String) {
        if (!isCurrent()) return
        stopStates[id] = status
        sendPage("stopUpdate", objectOf("stopId" to id, "status" to status))
    }

    // Ends the controller for good; repeated calls do nothing. disposed is set first, so the page
    // is cleared through page directly, because sendPage would now return early. disposeTerminal
    // later closes the peer and transport and cancels the scope.
    fun dispose() {
        if (disposed) return
        disposed = true
        val oldPeer = peer
        val oldTransport = transportId
        generation += 1
        retry?.cancel()
        attempt?.cancel()
        queue?.close()
        socket?.close()
        peer = null
        socket = null
        transportId = null
        common = null
        context = null
        challenge = null
        clearPassword()
        page("clear", JsonObject())
        pending.clear()
        pendingBytes = 0
        stopStates.clear()
        invalidate()
        // Cancels from a copy so that entries removed by the jobs' finally blocks cannot disturb
        // the iteration.
        stops.values.toList().forEach { it.cancel() }
        stops.clear()
        scope.launch { disposeTerminal(oldPeer, oldTransport, this@TerminalController) }
    }
}
