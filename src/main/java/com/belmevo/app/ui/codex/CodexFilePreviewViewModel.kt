/*
 * Holds the state of a file preview screen for agent sessions and keeps it tied to the signed-in
 * account. load builds a key from engine, session, working directory and path, cancels any running
 * job and launches loadPreview with a new generation number. Any change of account, and close,
 * clears the key, deletes the one-shot file and puts the state back to Loading. managedMetadata
 * and managedDownload read through a per-engine preview source and check after every read that the
 * source is still current.
 */
package com.belmevo.app.ui.codex

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.chat.ManagedAgentFileChunks
import com.belmevo.app.ui.chat.ManagedAgentPreviewSource
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.kimi.KimiStore
import com.belmevo.app.ui.kimi.OpenCodeStore
import com.belmevo.app.ui.pi.PiStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.json.JSONObject

@HiltViewModel
class CodexFilePreviewViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    internal val api: QuanemexCloudAPI,
    internal val cache: MediaCacheRepository,
    internal val accounts: AccountSubscriptionStore,
    private val kimi: KimiStore,
    private val openCode: OpenCodeStore,
    private val pi: PiStore,
    private val dsh: DshStore,
) : ViewModel() {
    /**
     * Thrown by managedMetadata when the response marks the path as outside the workspace.
     */
    internal class OutsideWorkspace : Exception()

    internal val _state = MutableStateFlow<CodexFilePreviewState>(CodexFilePreviewState.Loading)
    val state: StateFlow<CodexFilePreviewState> = _state.asStateFlow()
    internal val gson = Gson()
    /**
     * Holds "userId|generation|key" for the last load call; null means nothing is loaded.
     */
    internal var loadedKey: String? = null
    internal var loading: Job? = null
    /**
     * Bumped by every load, close and account change; load hands the new value to loadPreview as
     * its generation.
     */
    internal var revision = 0L
    /**
     * Deleted and cleared on close, on an account change and in onCleared.
     */
    internal var oneShot: File? = null
    internal val managedEngines = setOf("kimi", "opencode", "pi", "dsh")
    /**
     * Reset to 0 only when load moves to a different scoped key.
     */
    internal var pageRevision = 0L

    init {
        viewModelScope.launch {
            accounts.state
                .map { it.account }
                .distinctUntilChanged()
                .collect {
                    // Runs for the first account value too, because distinctUntilChanged lets the
                    // initial emission through.
                    loading?.cancel()
                    revision += 1
                    loadedKey = null
                    oneShot?.delete()
                    oneShot = null
                    _state.value = CodexFilePreviewState.Loading
                }
        }
    }

    fun load(path: String, cwd: String?, engine: String, sessionId: String, force: Boolean = false) {
        val account = accounts.state.value.account
        if (account.userId == null || sessionId.isBlank()) return
        // The unit separator joins the fields so a '|' or '/' inside a path cannot merge two
        // fields; a null cwd adds an empty field.
        val key = listOf(engine, sessionId, cwd.orEmpty(), path).joinToString("\u001F")
        // Prefixing userId and generation makes the same file under another account or generation
        // count as a different key.
        val scoped = "${account.userId}|${account.generation}|$key"
        // Only a Loaded state for the same key is skipped; Cached or other states for that key
        // load again.
        if (!force && loadedKey == scoped && _state.value is CodexFilePreviewState.Loaded) return
        // Reloading the same key keeps the preview that is already shown.
        val retained = if (loadedKey == scoped) {
            // A Cached preview keeps its storedAt, while a Loaded one is stamped with the current
            // time.
            when (val current = _state.value) {
                is CodexFilePreviewState.Cached -> current.preview to current.storedAt
                is CodexFilePreviewState.Loaded -> current.preview to System.currentTimeMillis()
                else -> null
            }
        } else {
            null
        }
        if (loadedKey != scoped) pageRevision = 0L
        loadedKey = scoped
        // The generation is taken before the old job is cancelled.
        val generation = ++revision
        loading?.cancel()
        loading = viewModelScope.launch {
            loadPreview(retained, account, engine, path, sessionId, cwd.orEmpty(), force, key, generation)
        }
    }

    fun isCurrent(preview: CCFilePreview): Boolean {
        val current = when (val value = _state.value) {
            is CodexFilePreviewState.Cached -> value.preview
            is CodexFilePreviewState.Loaded -> value.preview
            else -> null
        }
        val account = accounts.state.value.account
        // Compares by reference, so an equal but separately parsed preview does not count as
        // current.
        return current === preview &&
            loadedKey?.startsWith("${account.userId}|${account.generation}|") == true
    }

    fun close() {
        loading?.cancel()
        revision += 1
        loadedKey = null
        oneShot?.delete()
        oneShot = null
        _state.value = CodexFilePreviewState.Loading
    }

    override fun onCleared() {
        loading?.cancel()
        oneShot?.delete()
        super.onCleared()
    }

    private fun managedSource(engine: String, sessionId: String): ManagedAgentPreviewSource? =
        when (engine) {
            "kimi" -> kimi.previewSource(sessionId)
            "opencode" -> openCode.previewSource(sessionId)
            "pi" -> pi.previewSource(sessionId)
            "dsh" -> dsh.previewSource(sessionId)
            else -> null
        }

    internal suspend fun managedMetadata(
        path: String,
        engine: String,
        sessionId: String,
    ): CCFilePreview {
        val source = managedSource(engine, sessionId)
            ?: throw IllegalStateException("managed_preview_unavailable")
        // The cast throws ClassCastException if the source returns anything other than a
        // JSONObject.
        val response = source.read(
            ManagedAgentFileChunks.metadataRequest(path),
        ) as JSONObject
        // check throws IllegalStateException if the session source stopped being current during
        // the read.
        check(source.isCurrent())
        if (ManagedAgentFileChunks.outsideWorkspace(response)) throw OutsideWorkspace()
        return api.parseAgentFilePreview(response, path)
    }

    /** Streams a managed agent file chunk by chunk into a staging file; the file is deleted on failure. */
    internal suspend fun managedDownload(
        preview: CCFilePreview,
        engine: String,
        sessionId: String,
    ): File {
        val source = managedSource(engine, sessionId)
            ?: throw IllegalStateException("managed_preview_unavailable")
        val expected = preview.sizeBytes
            ?: throw IllegalStateException("file_size_missing")
        val fingerprint = preview.sourceFingerprint?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("file_fingerprint_missing")
        // Sizes must be between 0 and 1 GiB inclusive.
        require(expected in 0L..1_073_741_824L)
        val directory = File(appContext.noBackupFilesDir, "agent-file-staging")
            .apply { mkdirs() }
        // "report.PDF" gives "PDF"; a name with no dot gives "", which fails the pattern, so
        // "data" is used; "a.tar.gz" gives "gz".
        val extension = preview.name?.substringAfterLast('.', "")
            ?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,12}")) }
            ?: "data"
        val output = withContext(Dispatchers.IO) {
            // createTempFile makes a new uniquely named file in the staging directory for each
            // download.
            File.createTempFile("agent-file-", ".$extension", directory)
        }
        var offset = 0L
        try {
            // With an expected size of 0 no chunk is requested and an empty file is returned.
            while (offset < expected) {
                val response = source.read(
                    ManagedAgentFileChunks.chunkRequest(preview.path, offset, fingerprint),
                ) as JSONObject
                check(source.isCurrent())
                // The chunk is checked against the current offset, the expected size and the
                // fingerprint; null means the response was rejected.
                val chunk = ManagedAgentFileChunks.chunk(
                    response,
                    offset,
                    expected,
                    fingerprint,
                ) ?: throw IllegalStateException("file_stream_invalid")
                withContext(Dispatchers.IO) {
                    output.appendBytes(chunk)
                }
                // For example, expected 300 with chunks of 128, 128 and 44 bytes ends with offset
                // at 300.
                offset += chunk.size
            }
            return output
        } catch (error: Throwable) {
            output.delete()
            throw error
        }
    }
}
