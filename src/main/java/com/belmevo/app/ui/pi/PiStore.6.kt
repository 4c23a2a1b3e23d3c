package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.chat.ManagedAgentPreviewSource
import com.belmevo.app.ui.kimi.ManagedAgentCatalogCache
import com.belmevo.app.ui.session.ManagedAgentDirectories
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// This file shows part of the class PiStore: its catalog loading, new-session
// preparation, directory listing and preview source. Members used here and
// declared in other parts:
//   fun resetEarlier()
//   val controlScope: String
//   fun current(ticket: Long): Boolean
//   fun saveDraft()
//   fun bindDraft()
//   suspend fun rpc(method: String, params: JSONObject, ref: PiSessionRef? (has a default), nonce: Boolean): JSONObject
//   fun open(session: JSONObject, cwd: String, fork: Boolean = false): Job
//   fun fail(message: String)
private const val PI_CATALOG_LIMIT = 10_000

@Singleton
class PiStore @Inject constructor(
    private val scope: CoroutineScope,
    private val catalogSave: suspend (String, String, String) -> Unit,
) : DefaultLifecycleObserver {
    private lateinit var account: SubscriptionAccount
    private lateinit var mutable: MutableStateFlow<PiState>
    lateinit var state: StateFlow<PiState>
        private set
    private var draftToken: String? = null
    private var pendingRef: PiSessionRef? = null
    private var pendingSetup: Pair<String, String>? = null
    private var generation = 0L

fun catalog(): Job {
        return scope.launch {
            // The generation is captured at launch so that results arriving after a newer load or
            // reset are discarded by the current(ticket) checks.
            val ticket = generation
            try {
                var cursor: Int? = null
                val visited = mutableSetOf<Int>()
                val all = mutableListOf<JSONObject>()
                var pages = 0
                // At most 64 pages are requested; each cursor may be seen only once.
                do {
                    val result = rpc(
                        "catalog", JSONObject().apply { cursor?.let { put("cursor", it) } }, nonce = true,
                    )
                    check(current(ticket))
                    all += objects(result.getJSONArray("sessions"))
                    // Truncation is reported but not fatal, so paging continues with what was
                    // found.
                    if (result.optBoolean("truncated")) {
                        fail(
                            copy(
                                "外部历史目录达到扫描上限，仅显示已发现的文件。",
                                "External history reached its scan limit. Only discovered files are shown.",
                            ),
                        )
                    }
                    // Exceeding the limit throws into the catch below, which reports an incomplete
                    // catalog instead of keeping an oversized list.
                    check(all.size <= PI_CATALOG_LIMIT)
                    cursor = if (result.isNull("nextCursor")) null else result.getInt("nextCursor").also {
                        // A repeated cursor fails here instead of looping over the same pages.
                        check(visited.add(it))
                    }
                } while (cursor != null && ++pages < 64)
                // If all 64 pages are used and a cursor remains, the load fails instead of showing
                // a partial list as complete.
                check(cursor == null) { "pi_catalog_limit" }
                mutable.update { it.copy(sessions = all.toList(), catalogLoading = false, catalogComplete = true) }
                val identity = account.userId
                val device = state.value.deviceId
                // The cache is written only when both user and device are known. The save is
                // launched on the store's scope, not as a child, so cancelling this job does not
                // cancel it.
                if (identity != null && device.isNotBlank()) {
                    ManagedAgentCatalogCache.encode(all).let { encoded ->
                        scope.launch(Dispatchers.IO) { catalogSave(identity, device, encoded) }
                    }
                }
            } catch (failure: CancellationException) {
                // Rethrown so cancelling the job is not reported as an incomplete catalog.
                throw failure
            } catch (ignored: Exception) {
                if (current(ticket)) {
                    fail(
                        copy(
                            "目录未完整加载，请刷新。",
                            "The catalog is incomplete. Refresh.",
                        ),
                    )
                }
            }
        }
    }

fun prepareNew(cwd: String) {
        if (state.value.busy) {
            return
        }
        // The current draft is saved before its token and messages are replaced.
        saveDraft()
        pendingSetup = null
        draftToken = UUID.randomUUID().toString()
        mutable.update {
            it.copy(
                selectedSession = null, compacting = false,
                messages = emptyList(), queuedSteer = emptyList(), queuedFollow = emptyList(),
                workdir = cwd, earlierHistory = PiEarlierHistory(),
                hasMessages = false,
            )
        }
        resetEarlier()
        pendingRef = null
        bindDraft()
    }

suspend fun directories(path: String?): JSONObject =
        rpc("listdir", JSONObject().put("path", path), nonce = true)

fun previewSource(session: String): ManagedAgentPreviewSource? {
        val ref = state.value.ref?.takeIf { it.sessionId == session } ?: return null
        // The scope is captured now, so the preview stops loading once the control scope changes
        // or the session goes inactive.
        val scope = controlScope
        return ManagedAgentPreviewSource({ scope == controlScope && state.value.active }) {
            sourceLoad(scope, ref)
        }
    }

/**
 * A null path lists "."; an unparseable listing throws.
 */
suspend fun listDirectory(path: String?): QuanemexCloudAPI.CCDirListing =
        ManagedAgentDirectories.listing(directories(path ?: "."))
            ?: error("pi_invalid_listing")

}
