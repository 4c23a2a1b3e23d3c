/*
 * Prepares a page from a session's messages and the current chat messages.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.data.remote.QuanemexCloudAPI

private fun prepareSessionPage(
    session: QuanemexCloudAPI.ComputerSessionDetail,
    current: List<ComputerChatMessage>,
) = ComputerPaperRowIndex.preparePage(session.messages, current)
