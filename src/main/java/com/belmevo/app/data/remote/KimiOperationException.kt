/*
 * A failure carrying an error code and the operation state, which may be null.
 */
package com.belmevo.app.data.remote

class KimiOperationException(val code: String, val operationState: String?) : Exception(code) {
    /**
     * True only when the state is exactly "rejected"; null or any other state gives false.
     */
    val definitivelyRejected: Boolean get() = operationState == "rejected"
}
