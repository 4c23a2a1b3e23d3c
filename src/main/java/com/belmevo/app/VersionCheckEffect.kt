package com.belmevo.app

import kotlinx.coroutines.CoroutineScope

internal class VersionCheckEffect(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    /**
     * One check each time the run starts or signs in; nothing here repeats or retries it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        activity.appVersionChecker.check()
    }
}
