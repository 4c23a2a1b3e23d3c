/*
 * One injected instance holds the interaction mode in a state flow that starts as Trackpad, so
 * collectors see each later change.
 */
package com.belmevo.app.ui.remote

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/** Process-local interaction mode preference. */
@Singleton
class RemoteInteractionMemory @Inject constructor() {
    internal val mode = MutableStateFlow(RemoteInteractionMode.Trackpad)
}
