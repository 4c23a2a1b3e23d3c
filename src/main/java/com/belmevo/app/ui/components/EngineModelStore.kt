/*
 * Keeps the model catalogs and selections for the "cc" and "codex" engines in observable state
 * flows, refreshes them from the cloud API and caches them in shared preferences under an owner
 * key built from user, engine and device. prepare must run before a flow is read or changed: it
 * loads the cache for the current owner and cancels a fetch started for a previous owner. refresh
 * applies a fetched result through EngineModelReducer only if the owner is unchanged when the
 * result arrives. A separate flow follows one cc model switch from pending to confirmed,
 * unconfirmed or failed by watching the cc state for a confirming receipt.
 */
package com.belmevo.app.ui.components

import android.content.Context
import com.belmevo.app.data.model.EngineModelCurrent
import com.belmevo.app.data.model.EngineModelInfo
import com.belmevo.app.data.model.EngineModelOption
import com.belmevo.app.data.model.EngineServiceTier
import com.belmevo.app.data.remote.QuanemexCloudAPI
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class EngineModelStore @Inject constructor(
    @ApplicationContext context: Context,
    private val api: QuanemexCloudAPI
) {
    private companion object {
        const val PREFS = "quanemex_engine_models"
        /**
         * How long switchCcModel waits for a confirming receipt after a successful request before
         * it reports "unconfirmed".
         */
        const val RECEIPT_WAIT_MS = 15_000L
    }

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Fetches and switches resume on the main dispatcher, so their flow updates happen on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Parallelism of one means writes and the logout clear run one at a time and never overlap on
     * the preferences.
     */
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Only these two engine keys exist, and flow throws IllegalArgumentException for any other
     * name.
     */
    private val flows = mapOf(
        "cc" to MutableStateFlow(EngineModelState()),
        "codex" to MutableStateFlow(EngineModelState())
    )
    /**
     * Holds at most one refresh job per engine, and prepare cancels it when the owner changes.
     */
    private val requests = mutableMapOf<String, Job>()
    private val _ccSwitch = MutableStateFlow<CcModelSwitchState?>(null)
    val ccSwitch = _ccSwitch.asStateFlow()

    fun state(engine: String): StateFlow<EngineModelState> = flow(engine).asStateFlow()

    private fun flow(engine: String): MutableStateFlow<EngineModelState> =
        flows[engine] ?: throw IllegalArgumentException("unsupported_engine:$engine")

    /**
     * The engine's work device wins, then the current control device, and the result can be null.
     */
    private fun device(engine: String): String? =
        api.workDevices.context(engine)?.workDeviceId ?: api.currentControlDeviceId()

    /**
     * Without a cache namespace, user "u1" on engine "cc" with no device gives "u1|cc|".
     */
    private fun owner(engine: String): String =
        api.workDevices.context(engine)?.cacheNamespace
            ?: "${api.currentUserIdForStorage()}|$engine|${device(engine).orEmpty()}"

    /**
     * Does nothing for the same owner; on a change it swaps in that owner's cached state or an
     * empty state carrying the key.
     */
    fun prepare(engine: String) {
        val ownerKey = owner(engine)
        val flow = flow(engine)
        if (flow.value.ownerKey == ownerKey) return
        // The job cancelled here was started for the old owner.
        requests.remove(engine)?.cancel()
        flow.value = load(engine, ownerKey) ?: EngineModelState(ownerKey = ownerKey)
    }

    fun refresh(engine: String) {
        prepare(engine)
        // A second refresh while one is in flight is ignored.
        if (requests[engine]?.isActive == true) return
        val ownerKey = owner(engine)
        val deviceId = device(engine)
        val flow = flow(engine)
        flow.value = flow.value.copy(phase = "refreshing")
        requests[engine] = scope.launch {
            val info = try {
                // An empty catalog counts as a failure and leads to "stale".
                api.getEngineModelInfo(engine, deviceId).takeIf { it.available.isNotEmpty() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Both checks are needed: the owner may have changed, or the flow may have been reset
            // by logout or by prepare.
            if (owner(engine) == ownerKey && flow.value.ownerKey == ownerKey) {
                flow.value =
                    if (info == null) flow.value.copy(phase = "stale")
                    else EngineModelReducer.applyModelInfo(flow.value, info).copy(phase = "fresh").also { save(engine, it) }
            }
        }
    }

    /**
     * A state loaded from the cache has phase "idle", so only such a state triggers the fetch
     * here.
     */
    fun refreshIfIdle(engine: String) {
        prepare(engine)
        if (flow(engine).value.phase == "idle") refresh(engine)
    }

    fun applyModel(engine: String, model: String, effort: String?, serviceTier: String?, sessionId: String? = null) {
        prepare(engine)
        val flow = flow(engine)
        val before = flow.value
        flow.value = EngineModelReducer.applyModel(before, model, effort, serviceTier, sessionId)
        // Persists only when the session models changed; other changes in the reduced state are
        // not written here.
        if (flow.value.sessionModels != before.sessionModels) save(engine, flow.value)
    }

    fun switchCcModel(sessionId: String, option: EngineModelOption) {
        // A repeat request for the same session is ignored while it is pending, but a different
        // session replaces the current switch.
        if (_ccSwitch.value?.sessionId == sessionId && _ccSwitch.value?.pending == true) return
        prepare("cc")
        val flow = flow("cc")
        // Keeps the receipt seen before the switch so confirmsSwitch can tell a new receipt from
        // an old one.
        val newSwitch = CcModelSwitchState(sessionId, option.model, option.label, flow.value.liveReceipt, "pending")
        _ccSwitch.value = newSwitch
        scope.launch {
            val submitted = try {
                api.ccSetModel(sessionId, option.model, option.effort)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            // After a successful request, wait for a receipt that confirms the new model
            val status = if (!submitted) "failed" else if (withTimeoutOrNull(RECEIPT_WAIT_MS) {
                    // first also checks the current value, so a state that already confirms the
                    // switch completes at once.
                    flow.first { EngineModelReducer.confirmsSwitch(it, option.model, newSwitch.receiptBefore) }
                } != null) "confirmed" else "unconfirmed"
            // The identity check discards this result if a newer switch, a clear or a logout
            // replaced the state meanwhile.
            if (_ccSwitch.value === newSwitch) _ccSwitch.value = newSwitch.copy(phase = status)
        }
    }

    fun clearCcSwitch(sessionId: String) {
        // A switch whose pending flag is set is kept, so only a finished switch can be cleared.
        if (_ccSwitch.value?.sessionId == sessionId && !_ccSwitch.value!!.pending) _ccSwitch.value = null
    }

    private fun save(engine: String, state: EngineModelState) {
        saveScope.launch { write(engine, state) }
    }

    private fun write(engine: String, state: EngineModelState) {
        // A state without an owner is never written.
        val ownerKey = state.ownerKey ?: return
        val json = JSONObject().put("ownerKey", ownerKey)
            .put("available", JSONArray().apply {
                state.availableModels.forEach {
                    put(JSONObject().put("model", it.model).put("effort", it.effort ?: JSONObject.NULL)
                        .put("label", it.label).put("desc", it.desc ?: JSONObject.NULL)
                        .put("serviceTiers", it.serviceTiers?.let { tiers -> JSONArray().apply {
                            tiers.forEach { tier -> put(JSONObject().put("id", tier.id).put("name", tier.name).put("desc", tier.desc ?: JSONObject.NULL)) }
                        } } ?: JSONObject.NULL))
                }
            })
            .put("configModelId", state.configModelId ?: JSONObject.NULL)
            .put("configEffort", state.configEffort ?: JSONObject.NULL)
            .put("configServiceTier", state.configServiceTier ?: JSONObject.NULL)
            .put("sessionModels", JSONObject().apply {
                state.sessionModels.forEach { (sessionId, model) ->
                    put(sessionId, JSONObject().put("model", model.model).put("effort", model.effort ?: JSONObject.NULL).put("observedAt", model.observedAt))
                }
            })
        // There is one key per engine, so a save for a new owner replaces the old owner's cache.
        prefs.edit().putString("engine_model_$engine", json.toString()).apply()
    }

    /**
     * Any parse error makes the result null, and the inner returns exit load directly.
     */
    private fun load(engine: String, owner: String): EngineModelState? = runCatching {
        val json = JSONObject(prefs.getString("engine_model_$engine", null) ?: return null)
        // A cache written for another user, engine or device is ignored.
        if (json.optString("ownerKey") != owner) return null
        val array = json.optJSONArray("available") ?: JSONArray()
        val models = (0 until array.length()).map { array.getJSONObject(it) }.map { item ->
            val tierArr = item.optJSONArray("serviceTiers")
            EngineModelOption(
                item.getString("model"), item.optText("effort"), item.getString("label"), item.optText("desc"),
                tierArr?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) }.map { EngineServiceTier(it.getString("id"), it.optString("name"), it.optText("desc")) } }
            )
        }
        val sessions = json.optJSONObject("sessionModels") ?: JSONObject()
        // The cached catalog and config go through the same reducer as a fetched result.
        EngineModelReducer.applyModelInfo(EngineModelState(ownerKey = owner), EngineModelInfo(
            EngineModelCurrent(json.optText("configModelId"), json.optText("configEffort"), json.optText("configServiceTier")),
            models
        )).copy(phase = "idle", hasSavedCatalog = models.isNotEmpty(), sessionModels = sessions.keys().asSequence().mapNotNull { id ->
            sessions.optJSONObject(id)?.let { item -> item.optText("model")?.let { id to EngineSessionModel(it, item.optText("effort"), item.optLong("observedAt")) } }
        }.toMap())
    }.getOrNull()

    /**
     * Treats an absent key, JSON null and an empty string all as null.
     */
    private fun JSONObject.optText(name: String) = if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

    fun resetForLogout() {
        // Cancellation runs on the main scope, while the flows are reset right away below.
        scope.launch { requests.values.forEach { it.cancel() }; requests.clear() }
        flows.values.forEach { it.value = EngineModelState() }
        _ccSwitch.value = null
        // The whole preferences file is cleared on the save scope, so writes queued before it run
        // first.
        saveScope.launch { prefs.edit().clear().apply() }
    }
}
