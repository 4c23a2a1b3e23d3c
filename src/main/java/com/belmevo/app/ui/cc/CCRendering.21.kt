package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

private val Mono = FontFamily.Monospace

@Composable
private fun CCSubagentRosterRow(agent: CCSubagentRosterAgent, nowMs: Long) {
    val meta = CCSubagentRosterPolicy.meta(agent, nowMs)
    // Finished agents show their status in front of the meta text.
    val statusMeta = if (agent.isRunning) {
        meta
    } else {
        // Empty parts are dropped so no stray " · " is left. Status text "Done" with empty meta
        // gives just "Done".
        listOf(L10n.ccSubagentStatus(agent.status), meta)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }
    // A blank description counts as absent. The title then falls back to the agent type, and the
    // type line below is not shown a second time.
    val description = agent.description?.takeIf { it.isNotEmpty() }
    val title = description
        ?: agent.agentType?.takeIf { it.isNotEmpty() }
        ?: L10n.ccSubagentUntitled
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight gives the title all leftover width, which keeps the one-line meta text at
            // the row's end.
            ReadingText(
                text = title,
                modifier = Modifier.weight(1f),
                color = CCTerm.fg,
                fontSize = 12.sp,
            )
            // Skipped when there is nothing to show, such as a running agent with empty meta, so
            // no padding is left behind.
            if (statusMeta.isNotEmpty()) {
                ReadingText(
                    text = statusMeta,
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color(0xFF7A7A7A),
                    fontSize = 10.sp,
                    fontFamily = Mono,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
        }
        // The agent type gets its own line only when the description is used as the title.
        val type = agent.agentType
        if (!type.isNullOrEmpty() && description != null) {
            ReadingText(
                text = type,
                color = Color(0xFF7A7A7A),
                fontSize = 11.sp,
            )
        }
        val activity = agent.activity
        if (!activity.isNullOrEmpty()) {
            ReadingText(
                text = activity,
                modifier = Modifier.padding(top = 2.dp),
                color = Color(0xFF7A7A7A),
                fontSize = 11.sp,
                fontFamily = Mono,
            )
        }
    }
}
