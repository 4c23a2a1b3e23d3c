/*
 * Private suspending wrapper that sends the query to searchComputer and returns its outcome
 * unchanged.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.codex.CodexConnectionViewModel
import com.belmevo.app.ui.codex.CodexRemoteSearchOutcome

private suspend fun CodexConnectionViewModel.searchChatComputer(query: String): CodexRemoteSearchOutcome = searchComputer(query)
