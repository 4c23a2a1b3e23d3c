/*
 * Drives ConnectedAppsStore through OAuth against a StandInAccount, and round-trips a snapshot
 * through ConnectedAppsCodec. The OAuth test goes in order. connect sets a browserLaunch, and
 * claimBrowserLaunch with that launch's nonce hands out the authorize URL. completeCallback
 * finishes only when its state matches that URL's state value, which sets completed and clears
 * pending. The codec test encodes a snapshot holding a connection row with an error and tools,
 * then checks which fields come back after decoding.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.service.StandInAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * CA1 through ConnectedAppsStore as the app builds it, against the stand-in: connect an app by
 * OAuth in the browser and finish on the callback; a callback for another sign-in is refused;
 * stored snapshots come back stale.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectedAppsFlowTest {
    private val cloud = StandInAccount()
    /**
     * Its third value, work, is the one category id the decoded snapshot is expected to list.
     */
    private val app = ConnectedAppDefinition("notes", "Notes", "work", "d", "d", "https://notes.example", "catalog", "#000", "oauth")

    @After
    fun tearDown() = cloud.close()

    @Test
    fun connectingAnAppOpensTheBrowserAndTheCallbackFinishesIt() {
        val store = ConnectedAppsStore(cloud.api, cloud.auth, cloud.store, cloud.context)
        store.open()
        store.connect(app)
        cloud.waitUntil("the browser") { store.state.value.browserLaunch != null }
        // The nonce comes from the pending browserLaunch. The state value in the claimed URL is
        // what the valid callback must echo later.
        val url = store.claimBrowserLaunch(store.state.value.browserLaunch!!.nonce)!!
        assertTrue(url, url.startsWith("https://auth.apps.example/authorize?state="))
        // A callback carrying another sign-in's state is refused and nothing completes.
        store.completeCallback("ai.quanemex.app://connected-apps/oauth?state=other&receipt=r&result=authorized")
        // A mismatched state sets the error apps_oauth_expired and leaves completed null, so
        // nothing is connected.
        cloud.waitUntil("the refusal") { store.state.value.error == "apps_oauth_expired" }
        assertNull(store.state.value.completed)
        // The state is cut from the claimed URL, so this callback matches the sign-in that connect
        // began.
        store.completeCallback("ai.quanemex.app://connected-apps/oauth?state=${url.substringAfter("state=")}&receipt=r&result=authorized")
        cloud.waitUntil("the connection") { store.state.value.completed != null }
        val connection = store.state.value.snapshot.connections.single()
        // On success, completed names the single new connection, whose state is connected.
        assertEquals(connection.id to "connected", store.state.value.completed?.id to connection.state)
        assertNull(store.state.value.pending)
    }

    @Test
    fun aStoredSnapshotComesBackStaleWithoutSecrets() {
        // The row carries an error text and a tool list so that the round trip shows what
        // encodeSnapshot keeps.
        val row = ConnectedAppConnection("c1", "notes", "Notes", "Work", "https://notes.example/mcp", "oauth", "connected", 2)
            .copy(error = "secret detail", tools = listOf(ConnectedAppTool("t", "d", true)))
        val back = ConnectedAppsCodec.decode(ConnectedAppsCodec.encodeSnapshot(ConnectedAppsSnapshot(listOf(app), emptyList(), listOf(row)))).snapshot
        val stored = back.connections.single()
        // A decoded row comes back stale, with verifiedAvailable false, an empty url and no error.
        // A stored snapshot therefore never presents itself as a checked, live connection.
        assertTrue(stored.stale)
        assertEquals(false, stored.verifiedAvailable)
        assertEquals("", stored.url)
        assertNull(stored.error)
        assertEquals(listOf("work"), back.categories.map { it.id })
    }
}
