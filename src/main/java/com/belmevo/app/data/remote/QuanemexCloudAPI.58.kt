package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
    private val client: OkHttpClient,
) {
    companion object {
        private const val DIRECT_BASE_URL = "https://api.cloud-backend.example/api/v1/pi"
    }

    // MARK: - Pi Watch (SSE stream)
    fun piWatch(deviceId: String): Flow<JSONObject> = channelFlow {
        // Read once so the header and any token invalidation below refer to the same account.
        val account = auth.requestAccount
        val request = addAuth(Request.Builder().url("$DIRECT_BASE_URL/watch?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"), account)
            .addHeader("Accept", "text/event-stream")
            .get()
            .build()
        // No read timeout: the stream stays open until the collector goes away
        val watchClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        val call = watchClient.newCall(request)
        val reader = launch(Dispatchers.IO) {
            try {
                val response = suspendCancellableCoroutine<okhttp3.Response> { cont ->
                    cont.invokeOnCancellation { call.cancel() }
                    call.enqueue(object : okhttp3.Callback {
                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                            // A cancelled continuation must not be resumed; cancellation already
                            // runs call.cancel(), which reports here as a failure.
                            if (!cont.isCancelled) cont.resumeWithException(e)
                        }
                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                            cont.resume(response)
                        }
                    })
                }
                // Runs before the success check, so a rejected Firebase token is dropped even
                // though this stream then closes with an error.
                if (
                    account is SubscriptionAccount.Firebase &&
                    (response.code == 401 || response.code == 403)
                ) {
                    auth.invalidateFirebaseIdToken(account.uid)
                }
                if (!response.isSuccessful) {
                    close(IOException("piWatch failed: ${response.code}"))
                    return@launch
                }
                val source = response.body?.source() ?: run {
                    close(IOException("No stream"))
                    return@launch
                }
                var event = ""
                var data = ""
                var lastActivityAt = System.currentTimeMillis()
                while (isActive && !source.exhausted()) {
                    // Idle budget is 130 s measured from the last line read, not per read: if the
                    // last line came 100 s ago, the next read may wait at most 30 s.
                    val remainingMs = 130_000L - (System.currentTimeMillis() - lastActivityAt)
                    if (remainingMs <= 0) {
                        throw IOException("pi watch stream idle timeout")
                    }
                    val line = try {
                        withTimeout(remainingMs) { source.readUtf8Line() }
                    } catch (e: TimeoutCancellationException) {
                        throw IOException("pi watch stream idle timeout", e)
                    } ?: break
                    lastActivityAt = System.currentTimeMillis()
                    when {
                        line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                        line.startsWith("data:") -> data = line.removePrefix("data:").trim()
                        // A blank line ends one server-sent event. It is emitted only when both
                        // fields are set, and both are reset either way. A later data line
                        // replaces an earlier one.
                        line.isEmpty() -> {
                            if (event.isNotEmpty() && data.isNotEmpty()) {
                                trySend(JSONObject().apply { put("event", event); put("data", data) })
                            }
                            event = ""; data = ""
                        }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                close(IOException("piWatch idle timeout", e))
            } catch (e: IOException) {
                close(e)
            } finally {
                // Runs on every exit path, so the connection is released however the loop ends.
                call.cancel()
            }
        }
        // Runs when the collector stops or the channel closes; stops both the HTTP call and the
        // reader coroutine.
        awaitClose {
            call.cancel()
            reader.cancel()
        }
    }.buffer(0)

    // Accessory 元数据（自定义名称/编号/备注）—— 跟 instanceKey 走
    data class AccessoryMetadata(
        val instanceKey: String,
        val deviceId: String,
        val customName: String?,
        val userNumber: String?,
        val note: String?,
        val shareSessionLabels: Boolean,
    )

    data class AccountStats(
        val heatmap: List<UsageHeatmapDay>,
        val voice: UsageVoiceStats,
        val usage: UsageAppStats?,
        val coding: UsageCodingStats?,
        val level: UsageLevelInfo,
    )

    data class CCDirEntry(val name: String, val path: String)
    data class CCDirListing(val path: String, val parent: String?, val entries: List<CCDirEntry>)

    class CCSendUndeliveredException(
        val reason: String,
        val safeToRetry: Boolean = false,
        val serverSafeToRetry: Boolean? = null,
    ) : Exception(reason)

    data class CCTermInputResult(val confirmed: Boolean, val requestId: String?)

    data class CCTermStartResponse(val termId: String, val sessionId: String)

}
