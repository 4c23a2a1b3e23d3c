package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cursor.CursorProtectedEvent
import com.belmevo.app.ui.cursor.CursorSession
import com.belmevo.app.ui.cursor.CursorSessionState
import com.belmevo.app.ui.cursor.CursorTranscriptBlock
import com.belmevo.app.ui.remote.RemoteAgentRow
import java.net.URLEncoder
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val client: OkHttpClient
) {
    suspend fun remoteComputerPaper(id: String, account: SubscriptionAccount): RemoteAgentRow {
        checkRequestAccount(account)
        val response = get(
            "/api/v1/computer/sessions/${Uri.encode(id)}",
            timedClient(8),
            account
        )
        val session = response.optJSONObject("session") ?: error("remote_paper_unavailable")
        // A session whose id differs from the one requested is rejected rather than shown under
        // the wrong id.
        if (session.optString("id") != id) error("remote_paper_identity_mismatch")
        // The account may have changed while the request was in flight.
        checkRequestAccount(account)
        // The row needs a machineId, but a missing title becomes empty.
        val remoteMachineId = ccStr(session, "machineId") ?: error("remote_paper_source_missing")
        val title = ccStr(session, "title").orEmpty()
        return RemoteAgentRow(id, remoteMachineId, title)
    }

    companion object {
        /**
         * Only https URLs pass, and the host is lowercased before lookup, so "CDN.Example" and
         * "cdn.example" match alike.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && TRUSTED_MEDIA_HOSTS.contains(url.host.lowercase())
    }

    suspend fun getCursorSessions(): JSONObject = get("/api/v1/cursor/sessions")
    suspend fun setCursorPin(
        sessionId: String,
        pinned: Boolean,
    ): JSONObject {
        val frame = e2eSealFrame(
            JSONObject()
                .put("type", "cursor_set_pin")
                .put("sessionId", sessionId)
                .put("requestId", UUID.randomUUID().toString().lowercase())
                .put("pinned", pinned),
            emptyMap(),
            sessionId,
            "cursor",
        )
        return post(
            "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/pin",
            e2eHttpBody(frame),
        )
    }
    suspend fun setCursorArchive(
        sessionId: String,
        archived: Boolean,
    ): JSONObject {
        val frame = e2eSealFrame(
            JSONObject()
                .put("type", "cursor_set_archive")
                .put("sessionId", sessionId)
                .put("requestId", UUID.randomUUID().toString().lowercase())
                .put("archived", archived),
            emptyMap(),
            sessionId,
            "cursor",
        )
        return post(
            "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/archive",
            e2eHttpBody(frame),
        )
    }
    suspend fun refreshCursorSessions(): JSONObject = post("/api/v1/cursor/sessions/refresh", JSONObject())
    suspend fun getCursorSession(sessionId: String): JSONObject = get("/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}")
    suspend fun getCursorBinding(sessionId: String): JSONObject = get("/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/binding")
    suspend fun getCursorInbox(): JSONObject = get("/api/v1/cursor/inbox")
    suspend fun getCursorDelivery(intentId: String, attempt: String? = null): JSONObject {
        // With no attempt the path has no query string at all.
        val suffix = attempt?.let { "?attempt=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
        return get("/api/v1/cursor/deliveries/${URLEncoder.encode(intentId, "UTF-8")}$suffix")
    }
    suspend fun getCursorPlayTranscript(sessionId: String, after: Int): List<CursorTranscriptBlock> {
        // The session key must be in place before fetching history so the frames below can be
        // opened.
        e2eKeyStore.ensureSessionKey(this, "cursor", sessionId)
        val history = getCursorHistory(sessionId, after.toLong())
        val events = history.optJSONArray("events") ?: JSONArray()
        var state = CursorSessionState(CursorSession(sessionId, ""))
        val protectionRequired = prefs.e2eProtectionRequired
        for (index in 0 until events.length()) {
            val item = events.optJSONObject(index) ?: continue
            val frame = item.optJSONObject("frame") ?: continue
            // A frame that fails to open or verify is skipped, so one bad event drops only itself,
            // not the whole transcript.
            val event = runCatching {
                CursorProtectedEvent.open(frame, e2eKeyStore, protectionRequired)
            }.getOrNull() ?: continue
            val sequence = item.optLong("sequence", 0L)
            // A missing sequence reads as 0 and is not attached.
            if (sequence > 0L) event.put("_sequence", sequence)
            state = CursorProtectedEvent.reduce(state, event)
        }
        return state.transcript
    }

    suspend fun getCursorHistory(
        sessionId: String, after: Long = 0,
        cursor: String? = null, through: Long? = null,
        epoch: String? = null,
    ): JSONObject {
        val encoded = URLEncoder.encode(sessionId, "UTF-8")
        // A non-null cursor wins and after is ignored; otherwise after is clamped, so after=-5
        // sends "after=0". URLEncoder turns a cursor of "a b" into "cursor=a+b".
        val page = when {
            cursor != null -> "cursor=${URLEncoder.encode(cursor, "UTF-8")}"
            else -> "after=${after.coerceAtLeast(0)}"
        }
        // through is a Long and needs no encoding.
        val throughArg = through?.let { "&through=$it" }.orEmpty()
        val epochArg = epoch?.let { "&epoch=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return get("/api/v1/cursor/sessions/$encoded/history?$page$throughArg$epochArg")
    }
    suspend fun getCursorHistoryBefore(sessionId: String, before: Long): JSONObject =
        get("/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/history?before=$before")

}
