package com.belmevo.app.ui.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

// Helper: store each emitted ring alert in state
private fun ringAlertCollector(ringAlert: MutableState<RingPreorderAlert>): FlowCollector<RingPreorderAlert> =
    FlowCollector { value ->
        ringAlert.value = value
    }
