package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.net.URLEncoder
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(private val auth: SupabaseAuth) {

    /**
     * Switches to Dispatchers.IO itself; the other calls here run on the caller's dispatcher.
     */
    suspend fun submitCursorPrepared(
        sessionId: String,
        create: Boolean,
        body: JSONObject,
        sourceDeviceId: String,
        commandId: String,
    ) = withContext(Dispatchers.IO) {
        // The argument names differ from the wire keys: create is sent as launchIntent, body as
        // transcriptContext and sourceDeviceId as macDeviceId. This body is posted as plain JSON,
        // not through e2eSealFrame.
        post(
            "/api/v1/cursor/messages/prepared",
            JSONObject().apply {
                put("sessionId", sessionId)
                put("launchIntent", create)
                put("transcriptContext", body)
                put("macDeviceId", sourceDeviceId)
                put("commandId", commandId)
            },
        )
    }

    /**
     * If account is null, whether passed or returned by the default, the sealing step asks auth
     * again, while post still receives the null account. A fresh responseId is made on each call,
     * so a retry sends a new responseId.
     */
    suspend fun respondCursorRequest(
        sessionId: String,
        requestId: String,
        capabilityRevision: String,
        result: Any?,
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ) = post(
        "/api/v1/cursor/requests/${URLEncoder.encode(requestId, "UTF-8")}/respond",
        e2eHttpBody(
            e2eSealFrame(
                JSONObject()
                    .put("type", "cursor_control_response")
                    .put("sessionId", sessionId)
                    .put("requestId", requestId)
                    .put("responseId", UUID.randomUUID().toString().lowercase())
                    .put("capabilityRevision", capabilityRevision)
                    .put("result", result),
                mapOf("result" to E2EProtectedFrame.Encoding.JSON),
                sessionId,
                "cursor",
                account ?: auth.getRequestAccount(),
            ),
        ),
        account = account,
    )

    /**
     * The default requestId is new on each call. Pass the same value to repeat one cancel.
     * URLEncoder uses form encoding, so a space in sessionId becomes "+" in the path.
     */
    suspend fun cancelCursorSession(
        sessionId: String,
        requestId: String = UUID.randomUUID().toString().lowercase(),
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ) = post(
        "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/cancel",
        e2eHttpBody(
            e2eSealFrame(
                JSONObject()
                    .put("type", "cursor_cancel")
                    .put("sessionId", sessionId)
                    .put("requestId", requestId)
                    .put("intent", "user_cancelled"),
                mapOf("intent" to E2EProtectedFrame.Encoding.TEXT),
                sessionId,
                "cursor",
                account ?: auth.getRequestAccount(),
            ),
        ),
        account = account,
    )

    /**
     * Sent with PUT, unlike the other calls. value is given JSON encoding, so null or nested
     * values keep their type.
     */
    suspend fun setCursorConfig(
        sessionId: String,
        capabilityRevision: String,
        configId: String,
        value: Any?,
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ) = put(
        "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/config",
        e2eHttpBody(
            e2eSealFrame(
                JSONObject()
                    .put("type", "cursor_set_config")
                    .put("sessionId", sessionId)
                    .put("requestId", UUID.randomUUID().toString().lowercase())
                    .put("capabilityRevision", capabilityRevision)
                    .put("configId", configId)
                    .put("value", value),
                mapOf(
                    "configId" to E2EProtectedFrame.Encoding.TEXT,
                    "value" to E2EProtectedFrame.Encoding.JSON,
                ),
                sessionId,
                "cursor",
                account ?: auth.getRequestAccount(),
            ),
        ),
        account = account,
    )

    /**
     * input defaults to an empty object, never null.
     */
    suspend fun requestCursorScm(
        sessionId: String,
        operation: String,
        input: JSONObject = JSONObject(),
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ) = post(
        "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/scm",
        e2eHttpBody(
            e2eSealFrame(
                JSONObject()
                    .put("type", "cursor_scm_request")
                    .put("sessionId", sessionId)
                    .put("requestId", UUID.randomUUID().toString().lowercase())
                    .put("operation", operation)
                    .put("input", input),
                mapOf("input" to E2EProtectedFrame.Encoding.JSON),
                sessionId,
                "cursor",
                account ?: auth.getRequestAccount(),
            ),
        ),
        account = account,
    )
}
