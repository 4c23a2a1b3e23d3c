package com.belmevo.app.ui.codex

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** 等待当前纸面首块的历史区间与预期区间一致。 */
suspend fun awaitPaperMatch(expectedRange: IntRange, currentPaper: State<List<CodexBlock>>): Boolean =
    snapshotFlow { currentPaper.value.firstOrNull()?.historyRange == expectedRange }
        .first { it }
