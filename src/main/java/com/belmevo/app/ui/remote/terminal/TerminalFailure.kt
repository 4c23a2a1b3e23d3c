/*
 * The single exception type that demand throws for a failed check.
 */
package com.belmevo.app.ui.remote.terminal

class TerminalFailure : Exception("terminal_boundary_rejected")
