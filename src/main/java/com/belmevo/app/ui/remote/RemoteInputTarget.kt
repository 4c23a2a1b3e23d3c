/*
 * Value record of a session id, presentation context and input epoch, compared field by field as a
 * data class.
 */
package com.belmevo.app.ui.remote

data class RemoteInputTarget(
    val sessionId: String,
    val presentationContext: String,
    val inputEpoch: Long,
)
