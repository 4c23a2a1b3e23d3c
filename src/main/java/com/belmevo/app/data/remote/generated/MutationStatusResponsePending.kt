/*
 * Status reply holding a request id, a state and a turnId that may be null.
 */
package com.belmevo.app.data.remote.generated

data class MutationStatusResponsePending(val requestId: String, val state: String, val turnId: String?)
