package com.belmevo.app.ui.remote

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

/** The control plane moves to the backup host when the primary cannot be reached, and back later. */
class RemoteEndpointRotationTest {
    private val primary = "https://api.remote-host.example".toHttpUrl()
    private val backup = "https://api-direct.remote-host.example".toHttpUrl()

    @Test
    fun failoverAndReturn() {
        val rotation = RemoteEndpointRotation(listOf(primary, backup), holdSeconds = 300.0)
        rotation.recordFailure(RemoteEndpointFailureKind.IGNORED, primary, 1.0)
        assertEquals(primary, rotation.current(1.0))
        rotation.recordFailure(RemoteEndpointFailureKind.NOT_SENT, primary, 2.0)
        assertEquals(backup, rotation.current(3.0))
        // A late report about the endpoint already left changes nothing.
        rotation.recordFailure(RemoteEndpointFailureKind.NOT_SENT, primary, 4.0)
        assertEquals(backup, rotation.current(4.0))
        assertEquals(primary, rotation.current(302.0))
    }
}
