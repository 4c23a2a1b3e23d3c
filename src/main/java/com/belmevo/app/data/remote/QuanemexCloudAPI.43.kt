package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.computer.ComputerObservation
import com.belmevo.app.ui.computer.LinkTaskView
import com.belmevo.app.ui.computerfocus.ComputerFocusHintPolicy
import com.belmevo.app.ui.settings.SecurityVerdictResult
import java.util.Locale
import javax.inject.Singleton
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI(
    private val client: OkHttpClient,
) {
    companion object {
        // Only https URLs on a known media host are trusted.
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && TRUSTED_MEDIA_HOSTS.contains(url.host.lowercase(Locale.ROOT))
    }

    suspend fun securityVerdict(id: String, verdict: String): SecurityVerdictResult {
        // The id is encoded because it becomes a path segment.
        val obj = post("/api/v1/account/security-events/${Uri.encode(id)}/verdict", JSONObject().put("verdict", verdict), timedClient(20)) as JSONObject
        return SecurityVerdictResult.parse(obj)
    }

    suspend fun interactComputer(sessionId: String?, linkTaskId: String?, interactionId: String, kernelEpoch: String?, decision: String): String? {
        val body = JSONObject().put("interactionId", interactionId).put("protocolVersion", 2)
            .put("response", JSONObject().put("type", "approval").put("decision", decision))
        // Blank or null optional fields are left out of the body entirely.
        if (!sessionId.isNullOrBlank()) body.put("sessionId", sessionId)
        // An invalid link task id is dropped from the body instead of failing the call.
        if (linkTaskId != null && LinkTaskView.isValidId(linkTaskId)) body.put("linkTaskId", linkTaskId)
        if (!kernelEpoch.isNullOrBlank()) body.put("kernelEpoch", kernelEpoch)
        val resp = post("/api/v1/computer/interact", body, timedClient(15)) as JSONObject
        return strOrNull(resp, "handledBy")
    }

    suspend fun computerLinkTask(id: String, afterRevision: Int?, waitMs: Int): Pair<LinkTaskView, Boolean> {
        // The id goes into the path without encoding, so it must pass validation first.
        require(LinkTaskView.isValidId(id)) { "invalid_task_id" }
        // The long-poll wait is clamped to 0..25000 ms, so negative or huge values never reach the
        // query.
        val wait = waitMs.coerceIn(0, 25_000)
        val after = if (afterRevision != null) "&afterRevision=$afterRevision" else ""
        val path = "/api/v1/computer-link/tasks/$id?waitMs=$wait$after"
        // Client timeout is the clamped wait in whole seconds plus 10, so waitMs 25000 gives 35
        // and 1500 gives 11, leaving the server time to answer after holding the poll.
        val obj = get(path, timedClient(((wait / 1000L) + 10L))) as JSONObject
        val task = LinkTaskView.parse(obj.optJSONObject("task")) ?: error("invalid_task")
        // A response without "changed" counts as changed.
        return task to obj.optBoolean("changed", true)
    }

    suspend fun stopComputerLinkTask(id: String): LinkTaskView {
        require(LinkTaskView.isValidId(id)) { "invalid_task_id" }
        val obj = post("/api/v1/computer-link/tasks/$id/stop", JSONObject(), timedClient(15)) as JSONObject
        return LinkTaskView.parse(obj.optJSONObject("task")) ?: error("invalid_task")
    }

    // The account is checked both before the request and again after the response arrives.
    suspend fun computerFocus(deviceId: String, account: SubscriptionAccount): ComputerFocusHintPolicy.Focus {
        checkRequestAccount(account)
        val obj = post(
            "/api/v1/computer-focus",
            JSONObject().put("v", 1).put("deviceId", deviceId),
            timedClient(12),
            account,
        ) as JSONObject
        checkRequestAccount(account)
        return ComputerFocusHintPolicy.parse(obj.optJSONObject("focus"))
    }

    suspend fun observeComputerLink(deviceId: String): ComputerObservation {
        val body = JSONObject().put("deviceId", deviceId)
        val obj = post("/api/v1/computer-link/observe", body, timedClient(15)) as JSONObject
        return ComputerObservation.parse(obj.optJSONObject("observation"))
            ?: error("invalid_observation")
    }
}
