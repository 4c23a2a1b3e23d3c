/*
 * Shows a full-screen debug log viewer: a toolbar with back and clear buttons above either an
 * empty-state message or a scrollable list of log entries. Entries come from DebugLogViewModel's
 * logs state, and the screen redraws whenever that list or the app language changes. Each entry is
 * drawn as one monospace line, with error entries highlighted, and a count follows the list.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * The view model defaults to the Hilt-provided instance tied to the current navigation entry, so
 * callers normally pass only onBack.
 */
@Composable
fun DebugLogView(
    onBack: () -> Unit,
    viewModel: DebugLogViewModel = hiltViewModel()
) {
    // Calling collectAsState without an initial value requires a StateFlow, so the screen always
    // starts from the flow's current list and recomposes on each new one.
    val logs by viewModel.logs.collectAsState()
    // Observed so the screen recomposes when the language changes
    L10n.languageFlow.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(QuanemexColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Toolbar
        Row(
            modifier = Modifier.fillMaxWidth().background(QuanemexColors.surfaceLight).padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onBack, content = `ComposableSingletons$DebugLogView`.backIcon)
            Text(
                text = L10n.debugLog, modifier = Modifier.weight(1f), color = QuanemexColors.textPrimary,
                fontSize = 20.sp, fontWeight = FontWeight.Medium
            )
            // Clearing goes through the view model; if its logs flow then emits an empty list,
            // this screen switches to the empty-state branch below.
            IconButton(onClick = { viewModel.clearLogs() }, content = `ComposableSingletons$DebugLogView`.clearIcon)
        }
        HorizontalDivider(thickness = 0.5.dp, color = QuanemexColors.divider)
        
        // Content
        if (logs.isEmpty()) {
            // Filling the remaining size below the toolbar lets the message sit centred in the
            // free area rather than at the top.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = L10n.debugLogEmpty, color = QuanemexColors.textTertiary, fontSize = 15.sp)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = QuanemexColors.textPrimary
                ) {
                    // Inside the horizontal scroll the texts get unbounded width, so long lines
                    // stay on one line and scroll sideways instead of wrapping, while the outer
                    // column handles vertical scrolling.
                    Column(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Every entry is composed at once, not lazily, so the work on each
                        // recomposition grows with the number of entries.
                        for (entry in logs) {
                            // Only the exact level string "E" gets the error colour; any other
                            // level, such as "W" or "e", uses surfaceLight.
                            val levelColor = if (entry.level == "E") QuanemexColors.error else QuanemexColors.surfaceLight
                            Row(
                                modifier = Modifier.padding(vertical = 1.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Three Texts let the timestamp, level and message take different
                                // styles. For example, an entry with timestamp t, level "E", tag
                                // "Net" and message "timeout" renders as "[t] E/Net: timeout".
                                Text(text = "[${entry.timestamp}] ", color = QuanemexColors.textTertiary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                                Text(text = "${entry.level}/", color = levelColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                Text(text = "${entry.tag}: ${entry.message}", color = levelColor, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The count reflects the current list size, so three entries call
                // debugLogCount(3).
                Text(text = L10n.debugLogCount(logs.size), color = QuanemexColors.textTertiary, fontSize = 12.sp)
            }
        }
    }
}
