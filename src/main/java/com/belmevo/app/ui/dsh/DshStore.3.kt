package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import java.util.UUID
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

@Singleton
class DshStore(
    private val devices: AgentWorkDeviceStore,
    internal val display: AgentDisplayMode,
    internal var account: SubscriptionAccount,
    internal val drafts: DshDraftVault<JSONObject>,
    internal val scope: CoroutineScope
) : DefaultLifecycleObserver {
    internal val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable.asStateFlow()
    private var generation = 0L
    private var channel: String? = null
    private var connecting: Job? = null
    private var readingSaveJob: Job? = null
    private var restoreJob: Job? = null
    internal var projection: DshProjection? = null
    private var setup: Setup? = null
    private var watch: Job? = null

    private fun bindDraft(prior: DshDraftScope?) {
        val current = state.value
        val scope = account.userId
            ?.takeIf { _ -> current.ownerEpoch.isNotBlank() && current.deviceId.isNotBlank() }
            ?.let {
                DshDraftScope(
                    it,
                    current.deviceId,
                    current.ownerEpoch,
                    current.sessionId.takeIf(String::isNotBlank)
                )
            }
        // A prior draft moves into the new scope only when one exists; without an account, owner
        // epoch or device the draft resets to empty.
        prior?.takeIf { _ -> scope != null }?.let {
            drafts.promote(it, scope ?: return)
        }
        val saved = scope?.let(drafts::load) ?: DshDraft()
        mutable.update {
            it.copy(
                draftScope = scope,
                draft = saved.text,
                attachments = saved.attachments
            )
        }
    }

    fun chooseDevice(device: String) {
        if (!devices.selectComputer(device, account)) {
            fail()
            return
        }
        // Choosing the already selected device keeps its session instead of resetting it.
        if (state.value.deviceId != device) selectDevice(device)
    }

    fun selectDevice(device: String): Job {
        require(device.isNotBlank())
        saveDraft()
        savePaper()
        readingSaveJob?.cancel()
        generation += 1
        watch?.cancel()
        connecting?.cancel()
        restoreJob?.cancel()
        projection = null
        setup = null
        channel = "dsh-channel:${UUID.randomUUID()}"
        // Each selection gets its own ticket; the launched work checks it between steps so an
        // older restore or reconnect stops once a newer device is chosen.
        val ticket = generation
        mutable.value = DshState(busy = true, deviceId = device)
        return scope.launch {
            restorePaper(ticket)
            if (current(ticket)) restoreCatalog(ticket)
            if (current(ticket)) reconnect().join()
        }.also { restoreJob = it }
    }

    suspend fun openTarget(
        device: String,
        session: String,
        expectedAccount: String,
        stillCurrent: () -> Boolean
    ): Boolean {
        if (account.userId != expectedAccount || !stillCurrent()) return false
        display.setDsh(true)
        mutable.update { it.copy(busy = true) }
        selectDevice(device).join()
        // The account, caller and device are checked again after the join, since any of them may
        // have changed while it was suspended.
        if (account.userId != expectedAccount || !stillCurrent() || state.value.deviceId != device) {
            return false
        }
        val target = state.value.sessions
            .singleOrNull { item -> item.optString("sessionId") == session }
            ?: return false
        open(target, target.optString("cwd")).join()
        return stillCurrent() &&
            account.userId == expectedAccount &&
            state.value.deviceId == device &&
            state.value.sessionId == session &&
            state.value.canAct
    }

}
