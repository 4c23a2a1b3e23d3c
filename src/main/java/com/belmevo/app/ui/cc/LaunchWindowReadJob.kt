/*
 * Runs a read block and hands it a check that stays true only while the session, the signed-in
 * account and the history revision all still match the captured values.
 */
package com.belmevo.app.ui.cc

private class LaunchWindowReadJob(
    private val block: suspend (() -> Boolean) -> Unit,
    private val model: CCSessionViewModel,
    private val session: String,
    private val account: String,
    private val revision: Int,
) {
    suspend fun run() {
        block { model.sessionId == session && model.api.currentUserIdForStorage() == account && model.historySourceRevision == revision }
    }
}
