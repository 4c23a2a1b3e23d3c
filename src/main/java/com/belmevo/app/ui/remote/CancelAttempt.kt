/*
 * Suspends until both jobs finish, old first; a null job is skipped.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.Job

internal suspend fun cancelAttempt(old: Job?, oldMedia: Job?) {
    old?.join()
    oldMedia?.join()
}
