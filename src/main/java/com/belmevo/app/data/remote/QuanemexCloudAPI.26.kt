package com.belmevo.app.data.remote

import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteAgentCatalog
import com.belmevo.app.ui.remote.RemoteAgentContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
) {
    /**
     * A default-configured client, used here only for the status calls.
     */
    private val probeClient = OkHttpClient()

    suspend fun downloadAgentFile(
        preview: CCFilePreview,
        cwd: String,
        sessionId: String?,
        engine: String,
        account: SubscriptionAccount,
    ): File = withContext(Dispatchers.IO) {
        // The body runs on the IO dispatcher, so callers may invoke this from the main thread.
        downloadAgentFileBody(preview, cwd, sessionId, engine, account)
    }

    // ========================================================================
    // Streaming
    // ========================================================================

    fun ccStream(sessionId: String, afterSeq: Long = 0L, engine: String = "cc", onSeq: (Long) -> Unit = {}): Flow<CCFrame> = flow {
        // flowOn moves this body to the IO dispatcher; frames are still collected on the caller's
        // context.
        ccStreamBody(sessionId, engine, afterSeq, onSeq)
    }.flowOn(Dispatchers.IO)

    // ========================================================================
    // Status
    // ========================================================================

    // Falls back to the status endpoint when the bridge endpoint fails.
    suspend fun getCursorStatus(account: SubscriptionAccount? = null): JSONObject = try {
        get("/api/v1/cursor/bridge", probeClient, account)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled caller stops here
        // instead of firing the fallback status request.
        throw e
    } catch (_: Exception) {
        get("/api/v1/cursor/status", probeClient, account)
    }

    suspend fun remoteAgentCatalog(
        context: RemoteAgentContext,
        force: Boolean,
        account: SubscriptionAccount,
    ): RemoteAgentCatalog {
        // Validation runs before any catalog request is made.
        context.validate()
        return sourceAgentCatalog(context.engine, context.sourceDeviceId, force, account)
    }

}
