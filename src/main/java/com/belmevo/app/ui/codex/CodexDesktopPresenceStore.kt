package com.belmevo.app.ui.codex

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the last known Codex desktop owner liveness.
 *
 * Written through [update] and [noteLiveStatus].
 */
@Singleton
class CodexDesktopPresenceStore @Inject constructor() {

    /**
     * `null` = no bridge or owner liveness signal yet.
     * `true`/`false` = last known owner liveness.
     */
    private val _desktopAlive = MutableStateFlow<Boolean?>(null)
    /**
     * Collectors see only the latest value, and writing an equal value emits nothing, so null,
     * true and false stay distinct states.
     */
    val desktopAlive: StateFlow<Boolean?> = _desktopAlive.asStateFlow()

    /**
     * Bulk update from the bridge state and owner liveness.
     *
     * When `bridgeOnline == false`, `_desktopAlive` is set to `null` regardless
     * of [alive]; otherwise it takes [alive] as is.
     */
    fun update(bridgeOnline: Boolean, alive: Boolean?) {
        _desktopAlive.value = when {
            !bridgeOnline -> null   // Bridge offline: no usable liveness signal.
            else -> alive           // Bridge online: use owner liveness directly.
        }
    }

    /**
     * Lightweight update that sets the known liveness directly.
     */
    fun noteLiveStatus(alive: Boolean) {
        // Unlike update, this never checks the bridge, so it can replace a null left by an offline
        // bridge.
        _desktopAlive.value = alive
    }
}
