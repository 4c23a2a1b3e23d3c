/*
 * Drives the share activity end to end under Robolectric against a local test server that holds
 * one account, with the app signed in through its own auth object. A text file registered on a
 * content URI is shared through an ACTION_SEND intent; the test types a prompt and sends, then
 * checks that MainActivity was started, that the file was copied into the cache's share-inbox
 * folder, and that a dynamic shortcut for the target appears. A second share naming that shortcut
 * and carrying no file must also start MainActivity. The server override and the key store are set
 * up during construction, before the compose rule runs.
 */
package com.belmevo.app.ui.share

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.MainActivity
import com.belmevo.app.QuanemexApplication
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.StandInServer
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * S1 with the share activity started as Android starts it: a file shared from another app is
 * staged and handed to the app with a prompt; the target becomes a direct-share shortcut, and
 * sharing to that shortcut goes straight into the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuanemexApplication::class)
class ShareJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Started as a field initializer so that the override is in place before any test code runs;
     * tearDown clears it again.
     */
    private val server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // Before the compose rule idles the main looper, where the application builds its key store.
    init { TestAndroidKeyStore.install() }

    @After
    fun tearDown() {
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    /**
     * Polls the condition and idles the main looper on each pass so that posted work runs. It
     * fails with the given description after 10 seconds, and the 10 ms sleep gives background
     * threads time between checks.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    @Test
    fun aSharedFileReachesTheAppAndItsTargetBecomesAShortcut() {
        L10n.setLanguage("en")
        // The server must know the account before the app signs in with it.
        server.addAccount("ana@mail.example", "secret12")
        // Signed in through the app's own sign-in store.
        runBlocking { (context as QuanemexApplication).cloudApi.get().auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow() }
        val file = Uri.parse("content://com.other.files/docs/notes.txt")
        // The content resolver serves these bytes for the foreign URI, and they are what the
        // staged copy is compared against.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream("meeting notes".toByteArray()))

        // An explicit class name plus ACTION_SEND and EXTRA_STREAM, the way the system delivers a
        // share from another app.
        val chooser = ActivityScenario.launch<ShareToAgentActivity>(
            Intent(Intent.ACTION_SEND).setClassName(context, ShareToAgentActivity::class.java.name)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, file),
        )
        // The screen composes asynchronously, so the test waits until some node accepts text
        // input.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("summarise it")
        compose.onNodeWithText(L10n.ShareToAgent.send).performClick()
        // nextStartedActivity removes the recorded start it returns, so this consumes the hand-off
        // and the later check sees only the second launch.
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        // single() fails unless exactly one file was staged under share-inbox.
        val staged = File(context.cacheDir, "share-inbox").walk().filter { it.isFile }.toList()
        assertEquals("meeting notes", staged.single().readText())
        // The shortcut is published asynchronously; its id is share: followed by the target id
        // main||new.
        waitUntil("the shortcut") { ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == "share:main||new" } }
        chooser.close()

        // Sharing to that shortcut without files goes straight to the app.
        ActivityScenario.launch<ShareToAgentActivity>(
            Intent(Intent.ACTION_SEND).setClassName(context, ShareToAgentActivity::class.java.name)
                .setType("text/plain").putExtra(Intent.EXTRA_SHORTCUT_ID, "share:main||new"),
        ).close()
        // The second launch carries only the shortcut id, and it is expected to start MainActivity
        // directly.
        assertTrue(shadowOf(context).nextStartedActivity.component?.className == MainActivity::class.java.name)
    }
}
