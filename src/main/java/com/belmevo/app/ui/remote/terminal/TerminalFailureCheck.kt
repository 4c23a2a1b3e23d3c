/*
 * Marks the controller failed, passing true, only while the given id is valid.
 */
package com.belmevo.app.ui.remote.terminal

internal suspend fun TerminalController.failIfValid(id: Long) {
    if (valid(id)) failed(true)
}
