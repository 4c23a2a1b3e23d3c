/*
 * A WebSocket listener tied to one connection attempt, identified by the session generation and
 * subscription account captured when it was created. When the socket opens, it builds an auth
 * frame from the stored connection mode, the device id and the token, and sends it. Messages,
 * closes and failures are passed to handler functions on the manager's coroutine scope. Most
 * callbacks first compare the captured generation with the manager's current one, so events from a
 * superseded socket are dropped.
 */
package com.belmevo.app.websocket

import android.os.Build
import android.util.Log

import com.belmevo.app.data.remote.PhoneConnectionEvidence
import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class DoConnectWithTokenListener(
    private val manager: UnifiedWSManager,
    private val myGen: Int,
    private val subscriptionAccount: SubscriptionAccount?,
    private val trace: String,
    private val token: String
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        manager.scope.launch {
            // A socket that opens after a newer connect, or after the account changed, is closed
            // with normal code 1000 instead of authenticating.
            if (manager.sessionGeneration != myGen || manager.subscriptions.state.value.account != subscriptionAccount) { Log.d("UnifiedWS", "onOpen stale gen $myGen — closing"); webSocket.close(1000, "stale"); return@launch }
            manager.isConnecting = false
            PhoneConnectionEvidence.record(trace, "socket_open")
            PhoneConnectionEvidence.record(trace, "auth_sent")
            Log.d("UnifiedWS", "onOpen — sending auth")
            manager._connectionState.value = ConnectionState.AUTHENTICATING
            // The call to first() suspends, which is why this work runs inside the launched
            // coroutine.
            val mode = manager.preferencesManager.connectionMode.first()
            // A relay subdomain is added only for the "myopenclaw" and "myhermes" modes; any other
            // mode sends null.
            val subdomain = if (mode == "myopenclaw" || mode == "myhermes") manager.preferencesManager.getSelectedRelaySubdomain() else null
            val authJson = JSONObject()
            val deviceId = manager.resolveDeviceId()
            val authFields = WsLogic.authFields(token, deviceId, mode, "${Build.MANUFACTURER} ${Build.MODEL}".trim(), "android", "3.1.10", subdomain)
            // Missing fields are only logged, and the auth frame is still sent.
            val missingAuthFields = WsLogic.authEnrollmentGaps(authFields)
            if (missingAuthFields.isNotEmpty()) {
                Log.e("UnifiedWS", "login_bind.auth_incomplete missing=${missingAuthFields.joinToString(",")}")
            }
            authFields.forEach { (key, value) -> authJson.put(key, value) }
            // The suspending reads above let a newer session or account change slip in, so the
            // check is repeated before the token goes out.
            if (manager.sessionGeneration != myGen || manager.subscriptions.state.value.account != subscriptionAccount) { webSocket.close(1000, "stale"); return@launch }
            Log.d("UnifiedWS", "sendAuth — connectionMode=$mode subdomain=$subdomain")
            webSocket.send(authJson.toString())
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // This check runs on the socket's callback thread, before any coroutine is launched.
        if (manager.sessionGeneration != myGen) return; // stale listener guard
        manager.scope.launch {
            handleMessage(manager, myGen, subscriptionAccount, trace, text)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Log.d("UnifiedWS", "onClosing: $code $reason")
        // OkHttp calls onClosed, with the server's code, only once this side answers the close.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        PhoneConnectionEvidence.record(trace, "socket_close", mapOf("closeCode" to code.toLong()))
        Log.d("UnifiedWS", "onClosed: $code $reason (gen=$myGen)")
        // The close evidence above is recorded even for stale sockets; only the state handling is
        // skipped.
        if (manager.sessionGeneration != myGen) { Log.d("UnifiedWS", "onClosed stale gen — ignoring"); return }
        manager.scope.launch {
            handleClosed(manager, code)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        PhoneConnectionEvidence.record(trace, "socket_error", mapOf("errorCode" to PhoneConnectionEvidence.errorCode(t).toLong()))
        Log.e("UnifiedWS", "onFailure: ${t.message} (gen=$myGen)")
        // As in onClosed, the failure is recorded before the staleness check, so errors from old
        // sockets still leave evidence.
        if (manager.sessionGeneration != myGen) { Log.d("UnifiedWS", "onFailure stale gen — ignoring"); return }
        manager.scope.launch {
            handleFailure(manager, t)
        }
    }
}
