package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.PiOperationException
import com.belmevo.app.ui.kimi.KimiDraftVault
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

@Singleton
class PiStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val scope: CoroutineScope,
    private val drafts: KimiDraftVault<JSONObject>,
) : DefaultLifecycleObserver {
    private val mutable: MutableStateFlow<PiState> = MutableStateFlow(PiState())
    private var generation: Long = 0L
    private var ownerEpoch: String? = null
    @Volatile
    private var restoreLastSession: Boolean = false
    private var pendingSetup: Pair<String, String?>? = null
    private var pendingRef: PiSessionRef? = null
    private val inFlight: MutableSet<String> = mutableSetOf<String>()
    private var mayReopenClosed: Boolean = false
    private var sequence: Long = 0L
    private val eventSizes: MutableMap<Long, Int> = mutableMapOf<Long, Int>()

    fun open(session: JSONObject?, cwd: String, fork: Boolean): Job {
        return scope.launch {
            if (state.value.resumingSessionId == null) {
                mayReopenClosed = true
            }
            restoreLastSession = false
            // A read-only session can only be forked. Loading it in place is refused before any
            // state changes.
            if (session != null && session.optBoolean("readOnly") && !fork) {
                fail(
                    copy(
                        "\u5916\u90e8\u4f1a\u8bdd\u53ea\u8bfb\uff0c\u8bf7\u4ece\u4f1a\u8bdd\u83dc\u5355\u8bfb\u53d6\u5386\u53f2\u6216\u660e\u786e\u521b\u5efa\u65b0\u5206\u652f\u3002",
                        "External sessions are read-only. Read history or explicitly create a new branch in Sessions.",
                    )
                )
                return@launch
            }
            // The generation snapshot lets later steps check current(l) and stop touching state
            // once a newer change has superseded this open.
            val l = generation
            val s = state.value
            // Opening while offline, before the watch is ready, or while busy is ignored silently
            // and leaves the state untouched.
            if (!(s.online && s.watchReady && !s.busy)) return@launch
            mutable.update { it.copy(opening = true, error = null) }
            val ref = PiSessionRef.parse(session?.optJSONObject("ref"))
            // A ref from the same owner epoch reattaches locally and restores history without an
            // RPC.
            if (ref != null && ref.ownerEpoch == ownerEpoch) {
                pendingSetup = null
                savePaper()
                pendingRef = ref
                sequence = 0L
                eventSizes.clear()
                resetEarlier()
                mutable.update {
                    it.copy(
                        creating = true,
                        session = null,
                        messages = emptyList(),
                        queue = emptyList(),
                        requests = emptyList(),
                        earlier = PiEarlierHistory(),
                        compacting = false,
                    )
                }
                restoreArchivedPaper(ref, l)
                val historyJob = history()
                historyJob.join()
                if (current(l)) {
                    mutable.update { it.copy(opening = false) }
                }
                return@launch
            }
            // An earlier open whose outcome was never confirmed blocks new ones until it is
            // settled.
            if (pendingSetup != null) {
                fail(PiOpenFailure.UNCONFIRMED.message)
                mutable.update { it.copy(opening = false) }
                return@launch
            }
            val operation = UUID.randomUUID().toString()
            // For example, fork with a session gives "fork", a null session gives "new", and any
            // other session gives "load".
            val kind = if (fork) "fork" else if (session == null) "new" else "load"
            val arguments = JSONObject().put("operationId", operation)
            if (fork) {
                arguments.put("sourceId", session!!.getString("sourceId")).put("cwd", cwd)
            } else if (session == null) {
                arguments.put("cwd", cwd)
            } else {
                arguments.put("nativeSessionId", session.getString("sessionId"))
            }
            // Only a journaled operation is ever sent.
            var journaled = false
            try {
                journal(operation, kind, arguments, null)
                journaled = true
                if (!current(l)) return@launch
                // pendingSetup is set before the RPC so the catch below can tell that a failure
                // belongs to this operation.
                pendingSetup = operation to session?.getString("sessionId")
                pendingRef = null
                mutable.update { it.copy(creating = true) }
                inFlight.add(operation)
                val response = try {
                    rpc(kind, arguments, mutation = true)
                } finally {
                    // The operation leaves inFlight whether the RPC succeeds or throws.
                    inFlight.remove(operation)
                }
                val target = requireNotNull(PiSessionRef.parse(response.optJSONObject("ref")))
                // A failed check lands in the catch below while pendingSetup still names this
                // operation.
                check(target.ownerEpoch == ownerEpoch && current(l))
                // The scope is read before bindDraft rebinds it, so a draft from before the
                // session can still be found.
                val previousDraftScope = state.value.draftScope
                saveDraft()
                api.piEnsureSessionKey(target.sessionId)
                check(current(l))
                resetEarlier()
                mutable.update {
                    it.copy(
                        creating = false,
                        session = target,
                        messages = emptyList(),
                        queue = emptyList(),
                        requests = emptyList(),
                        activeMention = null,
                        branchId = null,
                        earlier = PiEarlierHistory(),
                        compacting = false,
                    )
                }
                pendingRef = null
                pendingSetup = null
                bindDraft()
                // A draft written before the session existed moves into the new session's scope.
                if (previousDraftScope?.session == null && previousDraftScope != null) {
                    val carriedDraft = drafts.load(previousDraftScope)
                    state.value.draftScope?.let { drafts.save(it, carriedDraft) }
                    mutable.update {
                        it.copy(
                            draft = carriedDraft.text,
                            attachments = carriedDraft.attachments,
                        )
                    }
                }
                // The journal entry is removed only after the new session is in state.
                removeJournal(operation)
                if (session != null && !fork) {
                    // A loaded session shows its archived paper; new sessions and forks refresh the catalog.
                    restoreArchivedPaper(target, l)
                } else if (current(l)) {
                    catalog()
                }
                val historyJob = history()
                historyJob.join()
                val models = rpc("models")
                val array = models.optJSONArray("models")
                val parsed = array?.objects().orEmpty()
                if (current(l)) {
                    mutable.update { it.copy(models = parsed) }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not reported as an open failure.
                throw error
            } catch (error: Exception) {
                if (!current(l)) return@launch
                // A failure before journaling means nothing was sent.
                if (!journaled) {
                    fail(
                        copy(
                            "\u672a\u80fd\u5b89\u5168\u4fdd\u5b58\u64cd\u4f5c\uff0c\u5c1a\u672a\u53d1\u9001\u3002",
                            "The operation could not be saved securely and was not sent.",
                        )
                    )
                    return@launch
                }
                if (pendingSetup?.first == operation) {
                    val operationError = error as? PiOperationException
                    val failure = PiOpenFailure.from(operationError?.code, operationError?.delivery)
                    // Only a confirmed rejection clears the pending setup and the journal. An
                    // unconfirmed outcome keeps both, so later opens stay blocked.
                    receipt(operation, if (failure.isConfirmedRejection()) "rejected" else "unconfirmed")
                    fail(failure.message)
                    if (failure.isConfirmedRejection()) {
                        pendingSetup = null
                        pendingRef = null
                        mutable.update { it.copy(creating = false) }
                        removeJournal(operation)
                    }
                }
            } finally {
                // If a newer change has superseded this open, the opening flag is left alone.
                if (current(l)) {
                    mutable.update { it.copy(opening = false) }
                }
            }
        }
    }

}
