package com.belmevo.app.ui.codex

/** Footer states shown beneath the Codex per-thread search results. */
sealed interface CodexSearchWindowFooter {
  /**
   * Because the interface is sealed, a when over these five states needs no else branch.
   */
  data object None : CodexSearchWindowFooter

  data class Offer(val state: CodexWindowStepState) : CodexSearchWindowFooter

  data class Capped(val newest: Int) : CodexSearchWindowFooter

  data object NotOnComputer : CodexSearchWindowFooter

  data object NoMatchOnComputer : CodexSearchWindowFooter
}
