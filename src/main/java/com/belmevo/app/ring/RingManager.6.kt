package com.belmevo.app.ring

import android.content.SharedPreferences
import android.os.SystemClock
import com.belmevo.app.voice.ExternalAudioTarget
import com.belmevo.app.voice.VoiceCaptureManager
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

@Singleton
class RingManager @Inject constructor(
    private val voice: VoiceCaptureManager,
    private val io: CoroutineScope,
    private val lock: Mutex,
    private val prefs: SharedPreferences,
    private val store: RingRecordStore
) : RingLink.Listener {
    @Volatile
    private var protocolVersion = 0

    private val updateGuard = Any()

    private var updateTransfer = RingR2Transfer(offline = true)

    private var routeJob: Job? = null

    private var lastRoute: RingProtocol.RouteSnapshot? = null

    private var lastRouteAt = 0L

    private fun currentRoute(): Pair<RingProtocol.RouteSnapshot, ExternalAudioTarget?> {
        // Protocol 3 takes the context from the stored selected conversation and returns no audio
        // target.
        if (protocolVersion == 3) {
            val owner = owner
            return RingProtocol.RouteSnapshot(
                ownerCrc = owner?.toByteArray()?.let(RingProtocol::crc32) ?: 0,
                installRevision = installRev(),
                selectionRevision = prefs.getLong("voice_rev", 1),
                contextToken = owner?.let { store.selectedConversation(it)?.token } ?: 0,
                timeSec = System.currentTimeMillis() / 1000,
            ) to null
        }
        val target = voice.captureAudioTarget()
        val owner = owner
        val ownerCrc = owner?.toByteArray()?.let(RingProtocol::crc32) ?: 0
        val context = if (target == null) 0L else contextToken(target)
        return RingProtocol.RouteSnapshot(
            ownerCrc = ownerCrc,
            installRevision = installRev(),
            selectionRevision = prefs.getLong("voice_rev", 1),
            contextToken = context,
            timeSec = System.currentTimeMillis() / 1000,
        ) to target
    }

    private fun contextToken(t: ExternalAudioTarget): Long {
        var token = RingProtocol.crc32("${t.account.userId}|${t.mode}|${t.sessionKey}".toByteArray())
        // Zero is what the snapshot carries when there is no capture target, so a real target
        // whose CRC happens to be zero is moved to 1.
        if (token == 0L) token = 1
        prefs.edit().putString(
            "ctx_$token",
            JSONObject()
                .put("mode", t.mode)
                .put("key", t.sessionKey ?: "")
                .put("send", t.sendContextJson ?: "")
                .put("uid", t.account.userId ?: "")
                .toString(),
        ).apply()
        return token
    }

    /**
     * Throws if the stored string under this token is not valid JSON.
     */
    @Throws(JSONException::class)
    private fun targetFor(token: Long): ExternalAudioTarget? {
        val value = prefs.getString("ctx_$token", null) ?: return null
        val item = JSONObject(value)
        val current = voice.captureAudioTarget() ?: return null
        // A saved context is only reused for the same user id as the current capture target; for
        // any other user this returns null.
        if (item.optString("uid") != current.account.userId) return null
        return current.copy(
            mode = item.optString("mode"),
            sessionKey = item.optString("key").ifBlank { null },
            sendContextJson = item.optString("send").ifBlank { null },
        )
    }

    private fun installationID(): String {
        return prefs.getString("install", null) ?: UUID.randomUUID().toString().also {
            // commit() writes synchronously and check() throws if it fails, so a new UUID is never
            // handed out unsaved; otherwise each call would mint a fresh ID and installRev() would
            // change.
            check(prefs.edit().putString("install", it).commit())
        }
    }

    private fun installRev(): Long = RingProtocol.crc32(installationID().toByteArray())

    private fun bumpVoiceSelection() {
        // A missing key reads as 1, so the first bump stores 2.
        prefs.edit().putLong("voice_rev", prefs.getLong("voice_rev", 1) + 1).apply()
    }

    private fun sendRoute(force: Boolean) {
        val route = currentRoute().first
        val comparable = lastRoute?.copy(timeSec = 0)
        // An unchanged route, ignoring timeSec, is skipped only within 8 seconds of the last send,
        // so the same route is still resent about every 8 seconds; force always sends.
        if (!force && comparable == route.copy(timeSec = 0) && SystemClock.elapsedRealtime() - lastRouteAt < 8_000) {
            return
        }
        lastRouteAt = SystemClock.elapsedRealtime()
        lastRoute = route
        send(RingProtocol.route(route))
    }

    private fun startRouteWatch() {
        routeJob?.cancel()
        routeJob = io.launch {
            var routeTicks = 0
            while (isActive) {
                delay(1_000)
                lock.withLock {
                    if (canTransfer) {
                        sendRoute(false)
                        // With the 1-second delay, protocol 2 forces a stream selection about
                        // every 20 seconds.
                        if (protocolVersion == 2 && ++routeTicks % 20 == 0) {
                            selectStream(false, force = true)
                        }
                        synchronized(updateGuard) {
                            // Only protocol 3 transfers in one of these in-progress phases are
                            // polled and driven each tick.
                            val active = protocolVersion == 3 && updateTransfer.view.phase in setOf(
                                RingR2Transfer.Phase.CHECKING,
                                RingR2Transfer.Phase.ERASING,
                                RingR2Transfer.Phase.UPLOADING,
                                RingR2Transfer.Phase.VERIFYING,
                                RingR2Transfer.Phase.REBOOTING,
                            )
                            if (active) {
                                updateTransfer.poll()
                                driveUpdate()
                            }
                        }
                    }
                }
            }
        }
    }

}
