/*
 * Picks where an accessory's audio should be sent. AccessoryIntentRouter takes snapshots of the
 * signed-in account, the display mode, the connection mode and each agent's current session key.
 * It passes them to resolveAccessoryAudioTarget, then attaches the account and, outside agent
 * modes, replaces the session key with the socket's default one. resolveAccessoryAudioTarget reads
 * no state of its own and only maps its arguments to a target.
 */
package com.belmevo.app.accessory

import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.voice.ExternalAudioTarget
import com.belmevo.app.voice.codexDraftVoiceTarget
import com.belmevo.app.websocket.UnifiedWSManager

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AccessoryIntentRouter @Inject constructor(
    private val displayMode: AgentDisplayMode,
    private val preferences: PreferencesManager,
    private val accounts: AccountSubscriptionStore,
    private val socket: UnifiedWSManager
) {
    /**
     * Returns null when the account has no userId or when the active agent mode has no usable
     * session key; every input is read once through .value, so the result reflects state only at
     * call time.
     */
    fun currentAudioTarget(): ExternalAudioTarget? {
        val account = accounts.state.value.account.takeIf { it.userId != null } ?: return null
        val mode = displayMode.mode.value
        val ref = displayMode.currentSessionRef("codex").value
        // Only modes in the set below keep their resolved key, so a mode added to
        // resolveAccessoryAudioTarget must also be added there, or its key is overwritten with the
        // socket's default one.
        return resolveAccessoryAudioTarget(
            mode = mode,
            claudeSessionKey = displayMode.currentKey("cc").value,
            codexSessionKey = ref?.key,
            codexDraftToken = ref?.draftToken,
            connectionMode = preferences.connectionModeState.value,
            grokSessionKey = displayMode.currentKey("grokbuild").value,
            cursorSessionKey = displayMode.currentKey("cursor").value,
            kimiSessionKey = displayMode.currentKey("kimi").value,
            openCodeSessionKey = displayMode.currentKey("opencode").value,
            antigravitySessionKey = displayMode.currentKey("antigravity").value,
            dshSessionKey = displayMode.currentKey("dsh").value,
            piSessionKey = displayMode.currentKey("pi").value
        )?.copy(account = account)?.let { target ->
            // Agent modes keep their own session key; other modes go to the socket's default session.
            if (mode in setOf("claudecode", "codex", "grokbuild", "cursor", "kimi", "dsh", "opencode", "antigravity", "pi")) target
            else target.copy(sessionKey = socket.defaultSessionKey)
        }
    }
}

/**
 * Agent modes trim their key and return null if it is null or blank, e.g. kimi with " k1 " gives
 * ("kimi", "k1"); any other mode returns the connection mode with a null session key and never
 * null.
 */
internal fun resolveAccessoryAudioTarget(
    mode: String,
    claudeSessionKey: String?,
    codexSessionKey: String?,
    codexDraftToken: String?,
    connectionMode: String,
    grokSessionKey: String? = null,
    cursorSessionKey: String? = null,
    kimiSessionKey: String? = null,
    openCodeSessionKey: String? = null,
    antigravitySessionKey: String? = null,
    dshSessionKey: String? = null,
    piSessionKey: String? = null
): ExternalAudioTarget? = when (mode) {
    "claudecode" -> claudeSessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ExternalAudioTarget("claudecode", it)
    }
    // A "new" codex session is addressed through its draft token.
    "codex" -> codexSessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        // The draft token may be null here and is passed on unchanged.
        ExternalAudioTarget("codex", if (it == "new") codexDraftVoiceTarget(codexDraftToken) else it)
    }
    "grokbuild" -> grokSessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ExternalAudioTarget("grokbuild", it)
    }
    "cursor" -> cursorSessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ExternalAudioTarget("cursor", it)
    }
    "kimi" -> kimiSessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ExternalAudioTarget("kimi", it)
    }
    "opencode" -> openCodeSessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ExternalAudioTarget("opencode", it)
    }
    "antigravity" -> antigravitySessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ExternalAudioTarget("antigravity", it)
    }
    "dsh" -> dshSessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ExternalAudioTarget("dsh", it)
    }
    "pi" -> piSessionKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ExternalAudioTarget("pi", it)
    }
    else -> ExternalAudioTarget(connectionMode, null)
}
