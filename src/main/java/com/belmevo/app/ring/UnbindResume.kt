/*
 * Builds a callback that resumes the continuation with the accepted flag, and ignores any call
 * made after it was cancelled or resumed.
 */
package com.belmevo.app.ring

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private fun unbindResume(continuation: CancellableContinuation<Boolean>): (Boolean) -> Unit = { accepted ->
    if (continuation.isActive) {
        continuation.resume(accepted)
    }
}
