package com.belmevo.app.ui.pi

import android.content.Context
import android.net.Uri

import androidx.lifecycle.DefaultLifecycleObserver

import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.kimi.KimiDraftScope
import com.belmevo.app.ui.kimi.KimiFiles

import java.io.File
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

@Singleton
class PiStore(
    private val pending: E2EPendingSendStore,
    private val context: Context
) : DefaultLifecycleObserver {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(PiState())
    val state = mutable.asStateFlow()
    private var ownerEpoch: String? = null
    private lateinit var account: SubscriptionAccount
    private lateinit var channel: String

    fun attachAll(uris: List<Uri>, expectedScope: KimiDraftScope?, photosOnly: Boolean = false) = scope.launch {
        val current = state.value
        if (expectedScope != current.draftScope || !current.canSend) return@launch
        val scope = expectedScope
        val outcome = files.importAll(uris, current.attachments.size, photosOnly = photosOnly)
        // The draft may have changed while files were importing, so results for a scope other than
        // the current one are dropped and the state is left unchanged.
        mutable.update { update ->
            val draftScope = update.draftScope ?: return@update update
            val currentDraft = scope.takeIf { it == draftScope } ?: return@update update
            // Only as many imports as remaining slots are kept. For example, with 3 attached and a
            // limit of 10, at most 7 are added. Zero when the draft is already over the limit.
            val capacity = (KimiFiles.MAX_PER_MESSAGE - update.attachments.size).coerceAtLeast(0)
            update.copy(
                attachments = (update.attachments + outcome.attachments.take(capacity)).distinctBy { it.optString("fileId", it.optString("mediaUrl")) },
                error = outcome.error,
                draftScope = currentDraft
            )
        }
    }

    fun attach(uri: Uri, expectedScope: KimiDraftScope?) = scope.launch {
        val current = state.value
        if (expectedScope != current.draftScope || !current.canSend) return@launch
        val attachment = files.import(uri)
        // The draft may have changed while the file was importing, so the result is dropped unless
        // the scope still matches.
        mutable.update { update ->
            val draftScope = update.draftScope ?: return@update update
            val currentDraft = expectedScope.takeIf { it == draftScope } ?: return@update update
            update.copy(attachments = update.attachments + attachment, draftScope = currentDraft, error = null)
        }
    }

    fun removeAttachment(index: Int, expectedScope: KimiDraftScope?) = mutable.update { current ->
        val currentScope = current.draftScope ?: return@update current
        // A null or stale scope and an out-of-range index are all ignored without error.
        if (expectedScope == null || expectedScope != currentScope || index !in current.attachments.indices) return@update current
        current.copy(
            attachments = current.attachments.filterIndexed { candidateIndex, _ -> candidateIndex != index },
            draftScope = currentScope
        )
    }

    fun removeAttachments() = mutable.update { current ->
        current.copy(attachments = emptyList(), draftScope = current.draftScope)
    }

    private suspend fun journal(id: String, kind: String, operation: JSONObject, session: PiSessionRef?, draft: String = "") {
        val accountValue = account
        // Fails before any state change when the account has no userId.
        val user = accountValue.userId ?: throw IllegalArgumentException("Required value was null.")
        val current = state.value
        mutable.update {
            it.copy(
                receiptTargets = it.receiptTargets + (id to (session?.deliveryTarget ?: channel))
            )
        }
        val metadata = JSONObject()
            .put("kind", kind)
            .put("ownerEpoch", ownerEpoch)
            .put("sessionEpoch", session?.sessionEpoch)
            .put("deviceId", current.deviceId)
            .put("channel", channel)
            .put("draft", draft)
        withContext(Dispatchers.IO) {
            // The operation goes through a cache file, which is deleted in finally on success or
            // failure.
            val temporary = File.createTempFile("pi-operation-", ".json", context.cacheDir)
            try {
                temporary.writeText(operation.toString())
                // Any enqueue result other than Stored throws IllegalStateException.
                check(
                    pending.enqueue(
                        user,
                        "pi",
                        E2EPendingSendStore.Record(
                            id = id,
                            messageId = id,
                            thread = session?.sessionId ?: channel,
                            text = "",
                            actionJson = metadata.toString(),
                            status = "unconfirmed",
                            v2 = true
                        ),
                        listOf(temporary)
                    ) == E2EPendingSendStore.EnqueueResult.Stored
                )
            } finally { temporary.delete() }
        }
    }

    private suspend fun removeJournal(id: String) {
        // With no userId there is nothing to remove, and this returns quietly.
        val user = account.userId ?: return
        withContext(Dispatchers.IO) { pending.remove(user, "pi", id) }
    }
}
