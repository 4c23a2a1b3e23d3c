/*
 * Builds a callback that resumes the continuation with the write's success, and skips the resume
 * once the continuation is no longer active.
 */
package com.belmevo.app.ring

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private fun writeConfirmedResume(continuation: CancellableContinuation<Boolean>): (Boolean) -> Unit = { success ->
    if (continuation.isActive) {
        continuation.resume(success)
    }
}
