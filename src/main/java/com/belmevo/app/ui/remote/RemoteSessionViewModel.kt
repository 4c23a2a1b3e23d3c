/*
 * Holds at most one remote-desktop session as a RemoteSessionEntry in a StateFlow, building its
 * controller, voice and dictation coordinators and file engine for the chosen host and account in
 * start. Actions such as retry, paste, picker and open first check through current that the entry
 * is still the visible one and its owner is still the current account, and an account change ends
 * a stale session. Platform signals feed the controller: a default-network callback reports
 * cellular use and a path signature, and on Android Q and later a thermal listener reports
 * throttling. end clears the peer and closes the session's parts, and onCleared also stops
 * clipboard sync and removes both listeners.
 */
package com.belmevo.app.ui.remote

import dagger.hilt.android.lifecycle.HiltViewModel
import ai.quanemex.remote.webrtc.NativeRemoteVideoCodecs
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.AgentOpenRequests
import com.belmevo.app.ui.remote.files.RemoteFileAndroidStorage
import com.belmevo.app.ui.remote.files.RemoteFileLocalSource
import com.belmevo.app.voice.StreamingVoiceManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@HiltViewModel
class RemoteSessionViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val controlApi: RemoteControlApi,
    val catalogApi: QuanemexCloudAPI,
    private val preferences: PreferencesManager,
    private val room: RemoteRoomLink,
    private val accounts: AccountSubscriptionStore,
    private val microphone: StreamingVoiceManager,
    private val displayMode: AgentDisplayMode,
    private val interactionMemory: RemoteInteractionMemory,
    private val fileTasks: RemoteFileTaskRegistry,
    private val covers: RemoteHostCoverRepository,
    private val dictionary: DictionaryStore,
    private val subscriptions: SubscriptionRepository,
) : ViewModel() {
    /**
     * With no replay and one extra buffer slot, tryEmit never suspends: a URL emitted with no
     * collector is dropped, and one pending URL can wait for a slow collector.
     */
    private val mutableUpgradeUrl = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val dictationUpgradeUrl: SharedFlow<String> = mutableUpgradeUrl.asSharedFlow()

    /**
     * Null while no session is shown; start replaces it and end resets it.
     */
    private val mutable = MutableStateFlow<RemoteSessionEntry?>(null)
    val entry: StateFlow<RemoteSessionEntry?> = mutable.asStateFlow()
    // Null while no session peer exists; set when the controller creates a peer and cleared
    // when that peer is disposed or the session ends.
    private val mutablePeer = MutableStateFlow<RemoteNativePeerAdapter?>(null)
    val peer: StateFlow<RemoteNativePeerAdapter?> = mutablePeer.asStateFlow()
    /**
     * Stores the quality choice read by quality() and is shared with the clipboard sync.
     */
    private val settings = context.getSharedPreferences("quanemex_remote", Context.MODE_PRIVATE)
    val clipboard = RemoteClipboardSync(context, settings, viewModelScope)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val power = context.getSystemService(PowerManager::class.java)!!
    /**
     * The order of these pairs fixes the order of transport names in the path signature; wifi with
     * a VPN gives ["wifi", "vpn"].
     */
    private val networkTransports = listOf(
        NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
    )
    /**
     * Set only if registration did not throw, so onCleared unregisters only a callback that was
     * registered.
     */
    private var networkRegistered = false
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    /**
     * Each event re-reads the active network rather than using the network passed in, so a lost
     * non-default network still reports the current default path.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = updateNetwork()
        override fun onLost(network: Network) = updateNetwork()
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = updateNetwork()
    }

    init {
        viewModelScope.launch(Dispatchers.IO) { fileTasks.purgeOnce() }
        viewModelScope.launch {
            // distinctUntilChanged limits the check to real account changes; the StateFlow's first
            // value arrives while entry is still null, so nothing ends at startup.
            accounts.state.map { it.account }.distinctUntilChanged().collect {
                if (entry.value?.let(::current) == false) end()
            }
        }
        // A registration failure is swallowed and leaves networkRegistered false.
        runCatching {
            connectivity.registerDefaultNetworkCallback(callback)
            networkRegistered = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val listener = PowerManager.OnThermalStatusChangedListener { status ->
                viewModelScope.launch { entry.value?.controller?.thermal(status.throttled) }
            }
            // A failed registration must not take down the remote viewer.
            runCatching { power.addThermalStatusListener(listener) }
            // Kept so onCleared can remove the same listener instance.
            thermalListener = listener
        }
    }

    /**
     * True for SEVERE and every higher thermal status.
     */
    private val Int.throttled: Boolean
        get() = this >= PowerManager.THERMAL_STATUS_SEVERE

    /**
     * Identity comparison makes an entry stale as soon as start or end replaces it, even if a new
     * entry holds equal values.
     */
    fun current(value: RemoteSessionEntry): Boolean =
        entry.value === value && controlApi.isCurrent(value.owner)

    private fun quality(): RemoteQualityProfile = RemoteQualityProfile.resolved(
        settings.getString("quanemex_remote_quality", null),
    )

    /**
     * A repeat start for the same host with a still-current entry only foregrounds it; any other
     * call tears the old session down first.
     */
    fun start(host: RemoteHost) {
        val visible = entry.value
        if (visible?.host?.id == host.id && current(visible)) {
            visible.controller.foreground(true)
            return
        }
        end()
        val account = accounts.state.value.account
        // When the account is no longer current, start returns after end and leaves no session at
        // all.
        if (!controlApi.isCurrent(account)) return
        val operations = AccountRemoteSessionOperations(
            account,
            controlApi,
            preferences,
            room,
            ::sessionFeatures,
        )
        // The file engine is keyed by account and host id.
        val files = fileTasks.engine(account, host.id)
        // The dispose callback uses compareAndSet, so an older peer that is disposed late cannot
        // clear a newer peer already published.
        val controller = RemoteSessionController(
            scope = viewModelScope,
            operations = operations,
            mutableMode = interactionMemory.mode,
            makeEngine = { emit ->
                // The peer clears itself from [peer] when it is disposed.
                RemoteNativePeerAdapter(context, emit) { active ->
                    mutablePeer.compareAndSet(active, null)
                }.also { mutablePeer.value = it }
            },
            clipboard = clipboard,
            files = files,
            wallpaper = WallpaperCacheBinding(covers, account, host.id),
        )
        // The target lambda re-reads controller.inputTarget at commit time instead of capturing it
        // once.
        val voice = RemoteVoiceInputCoordinator(
            scope = viewModelScope,
            capture = StreamingRemoteVoiceCapture(microphone),
            currentTarget = { controller.inputTarget },
    commit = controller::commitText,
)
// Polishing sends the transcript with the current dictionary words under the session's account;
// polishEnabled is rechecked on each use.
val dictation = RemoteDictationCoordinator(
            scope = viewModelScope,
            capture = StreamingRemoteDictationCapture(microphone),
            currentTarget = { controller.inputTarget },
            commit = controller::commitText,
            restore = controller::restoreDictation,
            polish = { transcript ->
                catalogApi.polishDictation(
                    transcript,
                    dictionary.words.value,
                    account,
                )
            },
            polishEnabled = { RemoteDictationCoordinator.polishEnabled(context) },
            openUpgrade = ::openDictationUpgrade,
        )
        // Published before updateNetwork and the thermal push, because updateNetwork returns early
        // while entry is null.
        mutable.value = RemoteSessionEntry(account, host, controller, voice, dictation, files)
        updateNetwork()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            controller.thermal(power.currentThermalStatus.throttled)
        }
        // Connects last, after the network and thermal state have been pushed to the controller.
        controller.connect(host.id, quality())
    }

    /**
     * Passed to the session operations. Any recorded decoder failure switches off both HEVC
     * inputs, and thanks to short-circuiting, the WebRTC check runs only when the platform
     * hardware decodes HEVC.
     */
    private suspend fun sessionFeatures(): List<String> = withContext(Dispatchers.Default) {
        val decoderFailure = RemoteVideoCodecHealth.decoderFailure
        val hevc = RemoteVideoCodec.advertisesHevc(
            platformHardwareDecoder =
                decoderFailure == null && NativeRemoteVideoCodecs.platformHardwareDecodesHevc,
            webRtcListsHevc =
                decoderFailure == null &&
                    NativeRemoteVideoCodecs.platformHardwareDecodesHevc &&
                    NativeRemoteVideoCodecs.webRtcDecodesHevc(context),
            learnedDecoderFailure = decoderFailure,
        )
        RemoteVideoCodec.sessionFeatures(BASE_FEATURES, hevc)
    }

    /**
     * The callback's thread is left at once; the work runs in viewModelScope against whichever
     * entry is current then.
     */
    private fun updateNetwork() {
        viewModelScope.launch {
            val network = connectivity.activeNetwork
            val capabilities = connectivity.getNetworkCapabilities(network)
            val controller = entry.value?.controller ?: return@launch
            // Cellular use is reported only when capabilities are known, while the path is always
            // reported; with no capabilities, transports are null and internet counts as false.
            if (capabilities != null) {
                controller.network(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            }
            val transports = capabilities?.let { active ->
                networkTransports.filter { active.hasTransport(it.first) }.map { it.second }
            }
            val signature = RemoteNetworkPathSignature.of(
                network?.toString(),
                transports,
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            )
            controller.networkPath(
                available = signature.available,
                signature = signature.signature,
            )
        }
    }

    private fun openDictationUpgrade() {
        viewModelScope.launch {
            // Checkout failures become null so no URL is emitted, but cancellation is rethrown so
            // the coroutine still cancels normally.
            val url = try {
                subscriptions.checkoutUrl()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
            if (url != null) mutableUpgradeUrl.tryEmit(url)
        }
    }

    /**
     * Active voice and dictation capture is cancelled first. If the controller declines a soft
     * retry, the session is closed and reconnected with the quality setting read again.
     */
    fun retry() {
        val visible = entry.value ?: return
        if (!current(visible)) return
        visible.voice.cancel()
        visible.dictation.cancelCapture()
        if (!visible.controller.retry()) {
            visible.controller.close()
            visible.controller.connect(visible.host.id, quality())
        }
    }

    fun pasteToComputer(active: RemoteSessionEntry) {
        // Returning false tells the clipboard sync that nothing was sent because the session went
        // stale.
        clipboard.paste { if (current(active)) active.controller.sendClipboard(it) else false }
    }

    /**
     * No current() check here; moving to the background cancels both captures before the
     * controller is told.
     */
    fun foreground(active: Boolean) {
        val current = entry.value ?: return
        if (!active) {
            current.voice.cancel()
            current.dictation.cancelCapture()
        }
        current.controller.foreground(active)
    }

    /**
     * isCurrent is evaluated on each use, so a picker outliving its session stops acting on it.
     */
    fun picker(active: RemoteSessionEntry, target: RemoteAgentContext) = RemoteAgentPickerModel(
        target = target,
        scope = viewModelScope,
        isCurrent = { current(active) },
        load = { refresh -> catalogApi.remoteAgentCatalog(target, refresh, active.owner) },
        resolve = { rowId -> active.controller.resolveAgent(target, rowId) },
    )

    fun open(
        active: RemoteSessionEntry,
        target: RemoteAgentContext,
        row: RemoteAgentRow,
        catalog: RemoteAgentCatalog?,
    ): Boolean {
        // Rejects a stale entry and rows from a different source device than the target.
        if (!current(active) || row.sourceDeviceId != target.sourceDeviceId) return false
        // The catalog entry must match both id and device; singleOrNull yields null for none or
        // duplicates. Claude, Codex and Grok rows match on key, and Cursor rows on id.
        val snapshot = when (target.engine) {
            "claude", "codex" -> catalog?.cc
                ?.singleOrNull {
                    it.key == row.id && it.sourceDeviceId == row.sourceDeviceId
                }?.let(AgentOpenRequests.Snapshot::CC)
            "cursor" -> catalog?.cursor
                ?.singleOrNull {
                    it.id == row.id && it.sourceDeviceId == row.sourceDeviceId
                }?.let(AgentOpenRequests.Snapshot::Cursor)
            "grok" -> catalog?.grok
                ?.singleOrNull {
                    it.key == row.id && it.sourceDeviceId == row.sourceDeviceId
                }?.let(AgentOpenRequests.Snapshot::Grok)
            else -> null
        }
        // Engine names are translated to sidebar names: claude to cc, grok to grokbuild, and all
        // others unchanged.
        val sidebarEngine = when (target.engine) {
            "claude" -> "cc"
            "grok" -> "grokbuild"
            else -> target.engine
        }
        // The computer engine needs no snapshot; every other engine needs a matched snapshot that
        // requestSnapshot accepts for this owner.
        val mayOpenNative = sidebarEngine == "computer" || (
            snapshot != null &&
                displayMode.openRequests.requestSnapshot(
                    sidebarEngine,
                    snapshot,
                    active.owner,
                )
            )
        if (!mayOpenNative) return false
        // For example, a codex row with one matching cc entry yields a CC snapshot, sets the codex
        // flag and ends the session.
        when (sidebarEngine) {
            "cc" -> displayMode.claudeCode = true
            "codex" -> displayMode.codex = true
            "cursor" -> displayMode.cursor = true
            "grokbuild" -> displayMode.grok = true
            "computer" -> {
                displayMode.requestOpen("computer", row.id)
                displayMode.computer = true
            }
            else -> return false
        }
        // The remote session ends only once a native view has been opened.
        end()
        return true
    }

    fun refreshFileSupport(active: RemoteSessionEntry) {
        if (current(active)) active.controller.refreshFileSupport()
    }

    /**
     * Each URI is resolved on the IO dispatcher, with tree passed through unchanged.
     */
    suspend fun uploadSources(uris: List<Uri>, tree: Boolean): List<RemoteFileLocalSource> =
        withContext(Dispatchers.IO) {
            uris.map { uri -> RemoteFileAndroidStorage.source(context, uri, tree) }
        }

    fun end() {
        // Clear the peer first, then close the session's voice, dictation, controller and file tasks.
        mutablePeer.value = null
        // With no entry, end only clears both flows, so repeated calls are harmless.
        mutable.value?.also {
            it.voice.close()
            it.dictation.close()
            it.controller.close()
            it.files.suspendTasks()
        }
        mutable.value = null
    }

    /**
     * The session is ended before clipboard sync stops and the listeners are removed.
     */
    override fun onCleared() {
        end()
        clipboard.close()
        if (networkRegistered) runCatching { connectivity.unregisterNetworkCallback(callback) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalListener?.let { runCatching { power.removeThermalStatusListener(it) } }
        }
    }

    private companion object {
        /**
         * Combined with the HEVC decision in sessionFeatures to form the features each session
         * advertises.
         */
        val BASE_FEATURES = listOf(
            "agent.context.v2",
            "agent.terminal-candidates.v1",
            "agent.computer.v1",
            "display.switch.marker.v2",
            "cursor.local.v1",
            "cursor.sprite.v1",
            "input.availability.v1",
            "video.adaptive-input.v1",
            "input.redundant.v1",
            "security.privacy.v1",
            "file.transfer.v2",
        )
    }
}
