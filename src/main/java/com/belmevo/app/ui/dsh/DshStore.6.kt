package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.kimi.ManagedAgentCatalogCache
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

@Singleton
class DshStore @Inject constructor(
    private val scope: CoroutineScope,
    private val disk: DshPaperDisk,
) : DefaultLifecycleObserver {
    private var catalogRevision = 0L
    private val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable.asStateFlow()
    private lateinit var account: SubscriptionAccount
    private suspend fun catalogNow() {
        val origin = identity()
        // Each run takes a new generation, so a newer run or an identity change makes this run's
        // rows stale and they are dropped.
        val generation = ++catalogRevision
        val rows = DshCatalog.collect(
            stillCurrent = { catalogNowStillCurrent(origin, generation) },
        ) { cursor ->
            rpc(
                "catalog",
                JSONObject().apply { cursor?.let { put("cursor", it) } },
                needsSession = true,
            )
        }
        // Checked again because collecting pages can take several suspending round trips.
        if (!catalogNowStillCurrent(origin, generation)) return
        // restored = false marks these rows as live, not cached.
        mutable.update { it.copy(sessions = rows, restored = false, catalogLoaded = true) }
        // Written only after the full catalog is collected, so a partial list never replaces the cached one.
        val user = account.userId ?: return
        val blob = ManagedAgentCatalogCache.encode(rows)
        // The disk write runs on IO and is not awaited.
        scope.launch(Dispatchers.IO) { disk.write(user, ManagedAgentCatalogCache.key(origin.device), blob) }
    }
    private fun catalogNowStillCurrent(
        origin: DshCommandIdentity,
        generation: Long,
    ): Boolean = current(origin) && generation == catalogRevision
    /** Shows the cached catalog for the current device while the live session list is still empty. */
    private suspend fun restoreCatalog(device: Long) {
        val user = account.userId ?: return
        val key = state.value.deviceId
        val rows = ManagedAgentCatalogCache.decode(
            withContext(Dispatchers.IO) { disk.read(user, ManagedAgentCatalogCache.key(key)) },
        ) ?: return
        // The disk read suspends, so identity, device and session list are checked again; cached
        // rows never replace a live list or another device's.
        if (current(device) && state.value.deviceId == key && state.value.sessions.isEmpty()) {
            mutable.update { it.copy(sessions = rows, restored = true) }
        }
    }
}
