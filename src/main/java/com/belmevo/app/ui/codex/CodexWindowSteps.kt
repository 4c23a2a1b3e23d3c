/*
 * Bundles list and search footer states, optional loaded feedback, the loaded source and callbacks
 * for loading earlier items and searching on the computer.
 */
package com.belmevo.app.ui.codex

class CodexWindowSteps(
    val listFooter: CodexListWindowFooter,
    val searchFooter: CodexSearchWindowFooter,
    val loadedFeedback: CodexLoadedFeedback?,
    val loadedSource: CodexLoadedSource,
    val loadEarlier: () -> Unit,
    val searchOnComputer: () -> Unit,
) {
    /**
     * True only while the search footer equals an Offer in Loading.
     */
    val hidesLocalNoMatch: Boolean get() = searchFooter == CodexSearchWindowFooter.Offer(CodexWindowStepState.Loading)
}
