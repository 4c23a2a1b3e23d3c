/*
 * Remembers the session for the user and device only when the ref and user id are present and the
 * device id is not blank.
 */
package com.belmevo.app.ui.pi

internal class RememberedSessionCollector(private val store: PiStore) : kotlinx.coroutines.flow.FlowCollector<Triple<String, PiSessionRef?, String?>> {
    override suspend fun emit(value: Triple<String, PiSessionRef?, String?>) {
        val (deviceId, ref, userId) = value
        val safeRef = ref ?: return
        if (deviceId.isBlank() || userId == null) return
        store.rememberLastSession(userId, deviceId, safeRef)
    }
}
