/*
 * Carries an error code and optional state; only "rejected" state counts as definitive.
 */
package com.belmevo.app.data.remote

class DshOperationException(
    val code: String,
    val operationState: String?
) : Exception(code) {
    val definitivelyRejected: Boolean get() = operationState == "rejected"
}
