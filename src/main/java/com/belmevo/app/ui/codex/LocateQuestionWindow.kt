package com.belmevo.app.ui.codex

import androidx.compose.runtime.MutableState

/** 历史跳转窗口重定位：先加载目标窗口，再定位问题。 */
suspend fun locateQuestionWindow(
    viewModel: CodexSessionViewModel,
    source: Int,
    question: CodexBlock,
    locateQuestionState: MutableState<CodexBlock?>,
    locateBoundaryState: MutableState<Int>,
    locatingState: MutableState<Boolean>,
    locateNonceState: MutableState<Int>,
) {
    // The target window is loaded before locating; runLocate starts only after locateWindow
    // returns.
    viewModel.locateWindow(source)
    runLocate(question, viewModel, locateQuestionState, locateBoundaryState, locatingState, locateNonceState)
}

/**
 * Asks the locate effect to find [question]: records it as the target together with the start of
 * its history range as boundary, marks locating and bumps the nonce so a new run owns the flag.
 */
internal fun runLocate(
    question: CodexBlock,
    viewModel: CodexSessionViewModel,
    locateQuestionState: MutableState<CodexBlock?>,
    locateBoundaryState: MutableState<Int>,
    locatingState: MutableState<Boolean>,
    locateNonceState: MutableState<Int>,
) {
    locateQuestionState.value = question
    locateBoundaryState.value = question.historyRange?.first ?: viewModel.historyStartIndex
    locatingState.value = true
    locateNonceState.value += 1
}
