package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.data.model.CCSubagentRosterAgent
import kotlinx.coroutines.delay

@Composable
private fun CCSubagentRosterOverlay(
    agents: List<CCSubagentRosterAgent>,
    modifier: Modifier = Modifier
) {
    // 1s heartbeat: while any agent is running, nowMs ticks every second so the
    // rows re-render their elapsed time. Restarted whenever anyRunning changes.
    val anyRunning = agents.any { it.isRunning }
    // The state survives a key change, so when nothing is running, nowMs stays at the last tick
    // instead of advancing.
    val nowMs by produceState(initialValue = System.currentTimeMillis(), anyRunning) {
        // anyRunning is captured once per launch, so this loop ends only when the coroutine is
        // cancelled by a key change or by leaving composition.
        while (anyRunning) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        agents.forEach { agent ->
            CCSubagentRosterRow(agent = agent, nowMs = nowMs)
        }
    }
}
