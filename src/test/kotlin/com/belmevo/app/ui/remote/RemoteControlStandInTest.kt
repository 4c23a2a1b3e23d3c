package com.belmevo.app.ui.remote

import com.belmevo.app.service.StandInAccount
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** R1 and R3 against the stand-in server: the Mac is listed and unlocked, a session opens its signalling. */
@RunWith(RobolectricTestRunner::class)
class RemoteControlStandInTest {
    private lateinit var account: StandInAccount
    private lateinit var api: RemoteControlApi

    /** Signed in with the app's socket up, which stores this device's id as the remote calls need. */
    @Before
    fun signIn() {
        account = StandInAccount()
        account.connect(relay = false)
        api = RemoteControlApi(account.auth, account.prefs, account.store)
    }

    @After
    fun tearDown() = account.close()

    @Test
    fun listsTheMacAndReleasesItsPrivacyScreen() = runBlocking {
        val owner = account.store.state.value.account
        val mac = api.hosts(owner).single()
        assertEquals("Stand-in Mac", mac.displayName)
        val state = RemoteHostListState().loaded(listOf(mac))
        assertTrue(state.status(mac).canConnect)
        assertTrue(state.canReleasePrivacy(mac))
        api.releasePrivacy(owner, mac.id)
        assertFalse(RemoteHostPrivacy.isActive(api.hosts(owner).single()))
    }

    @Test
    fun aSessionOpensItsSignallingSocket() = runBlocking {
        val owner = account.store.state.value.account
        val mac = api.hosts(owner).single()
        val bootstrap = api.createSession(owner, mac.id, UUID.randomUUID().toString(), RemoteQualityProfile.Balanced, listOf("file.transfer.v2"))
        val credential = api.signalCredential(owner, bootstrap.session.id)
        val socket = RemoteNativeSignalSocket(api.signalRequest(credential.signalToken, bootstrap.session.id, bootstrap.session.id))
        withTimeout(10_000) {
            socket.send(RemoteSignalCodec.encode(RemoteSignal.Join(bootstrap.session.id, bootstrap.session.id, mac.id)))
            socket.ping()
        }
        socket.close()
        api.close(owner, bootstrap.session.id)
    }
}
