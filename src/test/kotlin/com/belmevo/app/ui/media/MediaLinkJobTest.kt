/*
 * Runs a real MediaLinkHost against a StandInAccount whose server holds one uploaded image.
 * LocalUriHandler is swapped for a recorder, so every address the host opens is captured instead
 * of launched. Two buttons inside the host open a link to the stored item's key and a link to a
 * random path with no stored media. The test expects only the first to come through, re-signed,
 * and a retry offer for the second.
 */
package com.belmevo.app.ui.media

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.ui.login.composeRules
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.Part
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A private media link in the app opens at a freshly signed address; one that can't be renewed offers a retry. */
@RunWith(RobolectricTestRunner::class)
class MediaLinkJobTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)
    private val cloud = StandInAccount()

    @After
    fun tearDown() = cloud.close()

    @Test
    fun aPrivateLinkOpensSignedOrOffersARetry() {
        L10n.setLanguage("en")
        val item = cloud.server.media.add(cloud.server.auth.account(StandInAccount.EMAIL)!!, Part("file", "cat.png", "image/png", byteArrayOf(1)), "chat")
        val opened = mutableListOf<String>()
        val browser = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        compose.setContent {
            CompositionLocalProvider(LocalUriHandler provides browser) {
                MediaLinkHost(cloud.api) {
                    // Read inside MediaLinkHost, so clicks go through whatever handler the host
                    // provides rather than reaching the recorder directly.
                    val links = LocalUriHandler.current
                    Column {
                        TextButton({ links.openUri("https://media-a.example/${item.key}") }) { Text("cat") }
                        // Two random UUIDs make a path that matches no upload.
                        TextButton({ links.openUri("https://media-a.example/media/${UUID.randomUUID()}/${UUID.randomUUID()}.png") }) { Text("gone") }
                    }
                }
            }
        }
        compose.onNodeWithText("cat").performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        // The one opened address keeps the item's path and gains exp and sig query parameters. The
        // address itself serves as the failure message.
        assertTrue(opened.single(), opened.single().startsWith("https://media-a.example/${item.key}?exp=") && "&sig=" in opened.single())
        compose.onNodeWithText("gone").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText(L10n.Media.linkFailedRetry).fetchSemanticsNodes().isNotEmpty() }
        // Still one entry: the link that failed to renew never reached the recorder.
        assertEquals(1, opened.size)
    }
}
