package com.belmevo.app.ui.settings

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

/** Report a problem: message, problem types and modes; the server rate-limits with nextAllowedAt. */
@Composable
fun ProblemFeedbackScreen(onBack: () -> Unit, viewModel: ProblemFeedbackViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsState()
    val copy = L10n.ProblemFeedback
    SubPageScaffold(copy.title, onBack) {
        Text(copy.subtitle, color = QuanemexColors.textSecondary, fontSize = 13.sp)
        // The server allows one report a day: until nextAllowedAt nothing new can be written, and
        // the page wakes when that time comes.
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(state.nextAllowedAt) {
            delay((state.nextAllowedAt - System.currentTimeMillis()).coerceAtLeast(0))
            now = System.currentTimeMillis()
        }
        val cooling = state.nextAllowedAt > now
        val nextTime = copy.nextTime + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(state.nextAllowedAt))
        when {
            state.reportId != null -> {
                CardDark { SettingsRow(copy.success, copy.received + state.reportId) }
                if (cooling) Text(nextTime, color = QuanemexColors.textSecondary, fontSize = 12.sp)
                TextButton(onClick = viewModel::startAnother, enabled = !cooling) { Text(copy.another) }
            }
            !state.loaded -> {
                if (state.busy) SmallProgress() else {
                    Text(copy.statusFailure, color = QuanemexColors.textSecondary, fontSize = 13.sp)
                    TextButton(onClick = viewModel::submitOrRetry) { Text(copy.retry) }
                }
            }
            else -> {
                OutlinedTextField(
                    value = state.message,
                    onValueChange = { viewModel.edit(message = it) },
                    label = { Text(copy.question) },
                    placeholder = { Text(copy.placeholder) },
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                )
                if (state.message.codePointCount(0, state.message.length) > 200) {
                    Text(copy.limit, color = QuanemexColors.error, fontSize = 12.sp)
                } else {
                    Text(copy.rules, color = QuanemexColors.textTertiary, fontSize = 11.sp)
                }
                SectionTitle(copy.tagsTitle)
                ChipGroup(copy.tags, state.tags) { viewModel.edit(tag = it) }
                SectionTitle(copy.modesTitle)
                ChipGroup(copy.modes, state.modes) { viewModel.edit(mode = it) }
                Text(copy.privacy, color = QuanemexColors.textTertiary, fontSize = 11.sp)
                if (state.failed) Text(copy.failure, color = QuanemexColors.error, fontSize = 12.sp)
                if (cooling) Text(nextTime, color = QuanemexColors.textSecondary, fontSize = 12.sp)
                TextButton(onClick = viewModel::submitOrRetry, enabled = !state.busy && !cooling) {
                    Text(
                        when {
                            state.busy -> copy.sending
                            cooling -> copy.cooldown
                            else -> copy.submit
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun ChipGroup(options: List<Pair<String, String>>, selected: Set<String>, onToggle: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((key, label) in options) {
            FilterChip(selected = key in selected, onClick = { onToggle(key) }, label = { Text(label) })
        }
    }
}
