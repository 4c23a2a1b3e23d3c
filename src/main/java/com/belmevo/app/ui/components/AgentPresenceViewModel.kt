/*
 * Passes the injected store's view flow to the UI unchanged, so this ViewModel holds no presence
 * state of its own.
 */
package com.belmevo.app.ui.components

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/** 暴露 [AgentPresenceStore.view] 的 ViewModel。 */
@HiltViewModel
class AgentPresenceViewModel @Inject constructor(
    store: AgentPresenceStore,
) : ViewModel() {
    val presence: StateFlow<AgentPresenceView> = store.view
}
