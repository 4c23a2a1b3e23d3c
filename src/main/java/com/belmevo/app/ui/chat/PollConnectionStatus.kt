/*
 * Refreshes the status of four connection view models in one call: cc polls its status, while
 * codex, cursor and computer each probe.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.cc.CcConnectionViewModel
import com.belmevo.app.ui.codex.CodexConnectionViewModel
import com.belmevo.app.ui.computer.ComputerViewModel
import com.belmevo.app.ui.cursor.CursorConnectionViewModel

fun pollConnectionStatus(
    ccViewModel: CcConnectionViewModel,
    codexViewModel: CodexConnectionViewModel,
    cursorViewModel: CursorConnectionViewModel,
    computerViewModel: ComputerViewModel
) {
    ccViewModel.pollStatus()
    codexViewModel.probe()
    cursorViewModel.probe()
    computerViewModel.probe()
}
