package com.belmevo.app.ui.codex

/*
 * The send-failure variants the transcript distinguishes.
 */
enum class CodexSendFailureKind {
  /**
   * Adding a variant forces every exhaustive when over this enum to handle it.
   */
  PhoneOffline,

  ComputerOffline,

  Other,
}
