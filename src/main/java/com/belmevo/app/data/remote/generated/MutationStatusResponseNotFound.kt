/*
 * Plain holder for a status reply with only a request id and state.
 */
package com.belmevo.app.data.remote.generated

data class MutationStatusResponseNotFound(val requestId: String, val state: String)
