package com.belmevo.app.ui.remote.terminal

/**
 * A false condition throws TerminalFailure instead of returning a value.
 */
fun demand(value: Boolean) { if (!value) throw TerminalFailure() }
