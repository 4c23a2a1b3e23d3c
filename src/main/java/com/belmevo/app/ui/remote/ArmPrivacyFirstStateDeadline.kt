/*
 * After timeout milliseconds, marks the privacy state overdue and publishes, unless the session is
 * no longer current.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.delay

private suspend fun RemoteMediaSession.armPrivacyFirstStateDeadline(timeout: Long) {
    delay(timeout)
    if (!current()) return
    privacy.markStateOverdue()
    publish()
}
