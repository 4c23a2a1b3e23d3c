/*
 * After 20 seconds, checks the ask result again if the same attempt is still active.
 */
package com.belmevo.app.ui.cc

import kotlinx.coroutines.delay

internal suspend fun CCSessionViewModel.verifyStaleAsk(attempt: String) {
    delay(20_000)
    if (_activeAsk.value?.attemptId == attempt) verifyAskResult()
}
