package com.belmevo.app.ui.settings

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.MediaQuotaStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.data.subscription.QuanemexCloudGooglePlayPurchaseVerifier
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.login.composeRules
import com.belmevo.app.ui.login.newComposeRule
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.drainPreferenceWrites
import com.belmevo.stubs.server.StandInServer
import com.belmevo.stubs.server.bridge
import com.belmevo.stubs.server.computer
import com.belmevo.stubs.server.newId
import com.belmevo.stubs.server.str
import com.belmevo.stubs.server.obj
import com.belmevo.app.ui.chat.ChatTextScale
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings pages against a local cloud: ST4 two-factor, ST5 security alert, ST8 usage and About, ST9 subscription,
 *  ST10 storage, ST11 feedback, unbinding and the debug log, ST12 recovery code; and the settings drawer as the app builds it, against the
 *  stand-in server: ST1 accounts, ST2 password, ST3 signed-in devices, ST6 export/clear/delete, ST7 preferences. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    // The app's start builds its key store while the compose rule starts, before any cloud() call.
    init { TestAndroidKeyStore.install() }

    /**
     * Kept as a field so the tests can drive it, while composeRules wraps it into the actual JUnit
     * rule.
     */
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    /**
     * Stays null until a test calls cloud(); tearDown stops only a cloud that was started.
     */
    private var cloud: SettingsTestCloud? = null

    /**
     * Set only by settingsScreen; tests that set content directly on the rule leave it null.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private var server: StandInServer? = null
    /**
     * Assigned inside the setContent lambda when hiltViewModel resolves, so only tests that called
     * settingsScreen may read it.
     */
    private lateinit var settings: SettingsViewModel

    @After
    fun tearDown() {
        // The activity is closed first so nothing it runs can hit a server after that server
        // stops.
        scenario?.close()
        cloud?.stop()
        server?.let { System.clearProperty(ServerOverride.PROPERTY); it.stop() }
        // L10n and ChatTextScale are process-wide, so a test that switched the language or text
        // size would otherwise leak into later tests.
        L10n.setLanguage("en")
        ChatTextScale.apply(null)
        // clear = true empties the stored preferences after pending writes finish, so the next
        // test starts without a language, text size or developer mode set.
        drainPreferenceWrites(ApplicationProvider.getApplicationContext(), clear = true)
    }

    /** The settings drawer as the app's own activity builds it (its Hilt view models). */
    private fun settingsScreen(onBack: () -> Unit = {}) {
        // onActivity runs on the main thread; the content lambda installs the drawer and records
        // its view model for the test.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent { SettingsScreen(onBack, {}, null, {}, {}, {}, 0, hiltViewModel<SettingsViewModel>().also { vm -> settings = vm }) }
        }
    }

    private fun back() {
        // Back goes through the activity's dispatcher, so an open sub-page consumes it before the
        // drawer's onBack does.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** The settings drawer with ana signed in through the app's own auth, against the stand-in server. */
    private fun signedInSettings(): StandInServer {
        // The server is stored before the property is set, so tearDown can clear both even if a
        // later step fails.
        val s = StandInServer.start().also { server = it; System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
        L10n.setLanguage("en")
        s.addAccount("ana@mail.example", "secret12")
        settingsScreen()
        compose.waitForIdle()
        // Signs in through the drawer's own auth, then waits for the account row, which names the
        // signed-in account.
        runBlocking { settings.auth.signInWithEmail("ana@mail.example", "secret12").getOrThrow() }
        waitForText(L10n.settingsAccountCloud)
        return s
    }

    /**
     * Starts a cloud with the given routes and keeps it for tearDown.
     */
    private fun cloud(routes: (String, String) -> MockResponse?) = SettingsTestCloud(routes).start().also { cloud = it }

    /**
     * Matches by substring and fails the test once 10 seconds pass with no match.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Needs exactly one clickable node with this exact text.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun twoFactorTurnsOnWithRecoveryCodes() {
        // Only status, enrolment, challenge, verify and recovery-code routes are served; the setup
        // flow must use no other.
        val c = cloud { key, _ ->
            when (key) {
                "GET /api/v1/account/mfa/status" -> SettingsTestCloud.json(JSONObject().put("totp", JSONObject().put("enrolled", false)))
                "POST /auth/v1/factors" -> SettingsTestCloud.json(JSONObject().put("id", "f1")
                    .put("totp", JSONObject().put("secret", "JBFHX9CSUMMI2IFV").put("uri", "otpauth://totp/x")
                        .put("qr_code", "data:image/svg+xml;utf-8,<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"21\" height=\"21\"><rect width=\"7\" height=\"7\"/></svg>")))
                "POST /auth/v1/factors/f1/challenge" -> SettingsTestCloud.json(JSONObject().put("id", "c1"))
                "POST /auth/v1/factors/f1/verify" -> SettingsTestCloud.json(SettingsTestCloud.session())
                "POST /api/v1/account/mfa/recovery-codes" -> SettingsTestCloud.json(JSONObject().put("codes", JSONArray(listOf("AAAAA-11111", "BBBBB-22222"))))
                else -> null
            }
        }
        compose.setContent {
            TwoFactorScreen(
                onBack = {},
                status = TwoFactorStatusViewModel(c.auth, c.api),
                setup = TwoFactorSetupViewModel(c.auth, c.api),
                stepUp = TwoFactorStepUpViewModel(c.auth, c.api),
            )
        }
        waitForText(L10n.TwoFactor.turnOn)
        tap(L10n.TwoFactor.turnOn)
        // The secret is expected on screen split into groups of four characters.
        waitForText("JBSW Y3DP")
        // The QR code is drawn for another device, and this phone's authenticator is opened on the enrolment's address.
        compose.onNode(hasContentDescription(L10n.TwoFactor.addTitle)).assertExists()
        tap(L10n.TwoFactor.addTitle)
        // Tapping the enrolment title starts an activity whose data is the enrolment's uri.
        assertEquals("otpauth://totp/x", shadowOf(c.context as Application).nextStartedActivity.dataString)
        // No submit button is tapped: entering the six digits alone must lead to the challenge and
        // verify calls.
        compose.onNode(hasSetTextAction()).performTextInput("123456")
        waitForText("AAAAA-11111")
        // The verify request body must carry the typed code.
        assertTrue(c.requests.any { it.startsWith("POST /auth/v1/factors/f1/verify") && "\"code\":\"123456\"" in it })
        // The page's only toggleable node is switched before Done, after which the status page
        // offers to turn two-factor off.
        compose.onNode(isToggleable()).performClick()
        tap(L10n.TwoFactor.done)
        waitForText(L10n.TwoFactor.disableRow)
    }

    @Test
    fun securityAlertNotMeRemovesTheDevice() {
        // A new-device sign-in event whose device reports the android platform and a name.
        val event = JSONObject().put("id", "se_1").put("kind", "new_device_login").put("at", 1_700_000_000_000L)
            .put("device", JSONObject().put("deviceId", "phone-x").put("name", "Strange Phone").put("platform", "android"))
        val c = cloud { key, _ ->
            when (key) {
                "GET /api/v1/account/security-events?limit=50" -> SettingsTestCloud.json(JSONObject().put("events", JSONArray().put(event)))
                "POST /api/v1/account/security-events/se_1/verdict" -> SettingsTestCloud.json(JSONObject().put("removed", true)
                    .put("stopped", JSONObject().put("complete", true).put("confirmations", JSONArray())))
                "GET /api/v1/account/mfa/status" -> SettingsTestCloud.json(JSONObject().put("totp", JSONObject().put("enrolled", false)))
                else -> null
            }
        }
        compose.setContent {
            SecurityEventSheet(eventId = "se_1", onDismiss = {}, onEnableTwoFactor = {}, viewModel = SecurityEventViewModel(c.api, c.prefs))
        }
        // The platform named by its label.
        waitForText("Android phone “Strange Phone”")
        waitForText(L10n.SecurityAlert.enableTwoFactor)
        tap(L10n.SecurityAlert.notMe)
        tap(L10n.SecurityAlert.removeConfirm)
        waitForText(L10n.SecurityAlert.removedTitle)
        // The verdict request body must carry not_me.
        assertTrue(c.requests.any { it.startsWith("POST /api/v1/account/security-events/se_1/verdict") && "not_me" in it })
    }

    @Test
    fun storageListsAndDeletesCloudFiles() {
        // Flipped by the DELETE route, so every list request after the delete returns no files.
        var deleted = false
        val file = JSONObject().put("id", "m1").put("url", "https://media.example/m1.pdf").put("filename", "report.pdf")
            .put("mimeType", "application/pdf").put("sizeBytes", 2048).put("instanceType", "cloud").put("expiresAt", "2030-01-01T00:00:00Z")
        val c = cloud { key, _ ->
            when (key) {
                "GET /api/media/quota" -> SettingsTestCloud.json(JSONObject().put("usedBytes", 2048).put("limitBytes", 1L shl 30)
                    .put("fileCount", 1).put("degraded", false))
                "GET /api/media/list" -> SettingsTestCloud.json(JSONObject().put("files", if (deleted) JSONArray() else JSONArray().put(file)))
                "DELETE /api/media/m1" -> { deleted = true; SettingsTestCloud.json(JSONObject().put("ok", true)) }
                else -> null
            }
        }
        // Built by hand from the cloud's parts, so its requests go to this cloud's routes.
        val model = StorageViewModel(c.api, c.store, MediaCacheRepository(c.context, c.store, c.auth), MediaQuotaStore(c.context, c.store))
        compose.setContent { StorageSection(onBack = {}, viewModel = model) }
        waitForText("report.pdf")
        compose.onNode(hasContentDescription(L10n.Storage.delete) and hasClickAction()).performClick()
        // The row must leave the list, which happens only after the list is loaded again without
        // the file.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("report.pdf")).fetchSemanticsNodes().isEmpty() }
        assertTrue(deleted)
    }

    @Test
    fun problemFeedbackIsSentThenCoolsDown() {
        // Status first allows a report at once; the reply then sets the next allowed time one
        // minute ahead, so the page must enter its cooldown.
        val c = cloud { key, body ->
            when (key) {
                "GET /api/v1/support/user-feedback/status" -> SettingsTestCloud.json(JSONObject().put("nextAllowedAt", 0))
                "POST /api/v1/support/user-feedback" -> SettingsTestCloud.json(JSONObject().put("ok", true).put("reportId", "r1")
                    .put("nextAllowedAt", System.currentTimeMillis() + 60_000).put("echo", JSONObject(body).getString("message")))
                else -> null
            }
        }
        compose.setContent { ProblemFeedbackScreen(onBack = {}, viewModel = ProblemFeedbackViewModel(c.api, c.store)) }
        waitForText(L10n.ProblemFeedback.submit)
        compose.onNode(hasSetTextAction()).performTextInput("Voice notes stop after a minute")
        compose.onNode(hasText(L10n.ProblemFeedback.submit) and hasClickAction()).performScrollTo().performClick()
        waitForText(L10n.ProblemFeedback.success)
        waitForText(L10n.ProblemFeedback.received + "r1")
        // The trailing space makes the prefix match this exact path only, not a longer path that
        // starts with it.
        assertTrue(c.requests.any { it.startsWith("POST /api/v1/support/user-feedback ") && "Voice notes stop after a minute" in it })
        // Until the server's next time, another report can't be started; the page says when it can.
        waitForText(L10n.ProblemFeedback.nextTime)
        compose.onNode(hasText(L10n.ProblemFeedback.another) and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun usageHeatmapAndAboutLinksShow() {
        // No routes are needed; the cloud only supplies the api that parses the stats.
        val c = cloud { _, _ -> null }
        // Today has 120 voice characters at level 2, and 150 saved seconds appear in the hero as
        // 2m.
        val stats = c.api.parseAccountStats(JSONObject()
            .put("heatmap", JSONArray().put(JSONObject().put("day", LocalDate.now().toString()).put("voiceChars", 120).put("level", 2)))
            .put("voice", JSONObject().put("totalChars", 120).put("totalCount", 3).put("savedSeconds", 150))
            .put("level", JSONObject().put("current", 1)))
        val opened = mutableListOf<String>()
        // Records the URIs instead of opening them, so the test can check which link the About
        // page used.
        val handler = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        // Switching this state swaps the card for the About page in the same composition.
        var about by mutableStateOf(false)
        compose.setContent {
            CompositionLocalProvider(LocalUriHandler provides handler) {
                if (about) AboutSection(onBack = {}) else UsageStatsCard(stats, loadFailed = false)
            }
        }
        waitForText(L10n.usageSavedHero("2m"))
        waitForText(L10n.usageHeatDetail(L10n.usageHeatToday, 120, 0))
        about = true
        compose.onNode(hasText(L10n.privacyPolicy) and hasClickAction()).performScrollTo().performClick()
        // Exactly one link was opened, and it was the privacy policy.
        assertEquals(listOf("https://app.example/privacy"), opened)
    }

    @Test
    fun subscriptionPanelIsUnpaidAndOpensCheckout() {
        // A free plan with no status, an empty usage object and a checkout URL are all the panel
        // needs.
        val c = cloud { key, _ ->
            when (key) {
                "GET /api/v1/billing/subscription" -> SettingsTestCloud.json(JSONObject().put("plan", "free").put("status", "none"))
                "GET /api/v1/billing/usage" -> SettingsTestCloud.json(JSONObject())
                "POST /api/v1/billing/checkout" -> SettingsTestCloud.json(JSONObject().put("url", "https://checkout.example/s1"))
                else -> null
            }
        }
        // The repository is built from the cloud's auth, api, store and context, so entitlement is
        // read from that store.
        val repository = SubscriptionRepository(c.auth, c.api, c.store, QuanemexCloudGooglePlayPurchaseVerifier(c.api), c.context)
        compose.setContent { SubscriptionLifecyclePanel(viewModel = SubscriptionLifecycleViewModel(repository)) }
        waitForText("Subscribe via Stripe web")
        // A free plan leaves the account unentitled.
        assertFalse(c.store.state.value.isEntitled)
        compose.onNode(hasText("Subscribe via Stripe web", substring = true) and hasClickAction()).performClick()
        val app = c.context as Application
        // The link comes back on the main looper, which only the rule's idling runs.
        compose.waitUntil(10_000) { compose.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://checkout.example/s1", shadowOf(app).nextStartedActivity.dataString)
        // The checkout request body must name plus_monthly.
        assertTrue(c.requests.any { it.startsWith("POST /api/v1/billing/checkout") && "plus_monthly" in it })
    }

    @Test
    fun recoveryCodeIsCopiedAndRestored() {
        val c = cloud { _, _ -> null }
        var imported = false
        // The key store uses the cloud's context and store, and onImported records that the import
        // finished.
        compose.setContent { E2ERecoveryScreen(E2EKeyStore(c.context, c.store), onImported = { imported = true }, onBack = {}) }
        compose.onNode(hasText(L10n.e2eRecoveryCopy) and hasClickAction()).performScrollTo().performClick()
        val clipboard = c.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied recovery code is read back from the system clipboard.
        val code = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(code.length > 20)
        // Import is tapped right after copying; the test checks only the success text and the
        // callback.
        compose.onNode(hasText(L10n.e2eRecoveryImport) and hasClickAction()).performScrollTo().performClick()
        waitForText(L10n.e2eRecoveryImportSucceeded)
        assertTrue(imported)
    }

    @Test
    fun aVerifiedPeerWhoseKeyChangesIsShownUnverified() {
        // The route closure reads this on each request, so changing it changes the next response.
        var peerKey = "key-A"
        val c = cloud { key, _ ->
            if (key.startsWith("GET /api/v1/cc/peer-keys")) SettingsTestCloud.json(JSONObject()
                .put("keys", JSONArray().put(JSONObject().put("deviceId", "mac-1").put("publicKey", peerKey))))
            else null
        }
        val model = E2ESafetyNumberViewModel(c.api, E2EKeyStore(c.context, c.store), c.prefs)
        // Gives null until the state is Loaded with exactly one entry.
        fun shown() = (model.state.value as? SafetyNumberState.Loaded)?.entries?.singleOrNull()
        compose.setContent { E2ESafetyNumberScreen(onBack = {}, viewModel = model) }
        // Each poll idles the main looper so the load's result is delivered to state.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shown() != null }
        // runOnIdle lets composition settle before the entry is marked verified.
        compose.runOnIdle { model.markVerified("mac-1") }
        assertTrue(shown()!!.isVerified)
        // The peer now reports another key: the list reloads and must not call it verified.
        peerKey = "key-B"
        // A reload returns key-B for the same device, and the entry must no longer count as
        // verified.
        compose.runOnIdle { model.load() }
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shown()?.publicKey == "key-B" }
        assertFalse(shown()!!.isVerified)
    }

    @Test
    fun languageTextSizeAndDeveloperModeAreKept() {
        // The cloud supplies the context and store the preferences are read back from; the drawer
        // is shown signed out.
        val c = cloud { _, _ -> null }
        settingsScreen()
        waitForText(L10n.developerMode)
        compose.onNode(hasText(L10n.textSizeLarge) and hasClickAction()).performScrollTo().performClick()
        // The developer-mode switch is the toggleable node sitting next to its label.
        compose.onNode(isToggleable() and hasAnySibling(hasText(L10n.developerMode))).performScrollTo().performClick()
        waitForText(L10n.debugLog)
        compose.onNode(hasText(L10n.Settings.langZh) and hasClickAction()).performScrollTo().performClick()
        // Choosing Chinese switches L10n globally, which tearDown resets to English.
        compose.waitUntil(10_000) { compose.waitForIdle(); L10n.isZh() }
        waitForText(L10n.moreSettings)
        // A fresh PreferencesManager over the same store shows that the choices were stored, not
        // just shown.
        val prefs = PreferencesManager(c.context, c.store)
        runBlocking {
            assertEquals("zh", prefs.language.first())
            assertEquals("large", prefs.textScale.first())
            assertEquals(true, prefs.developerMode.first())
        }
    }

    @Test
    fun debugLogShowsWhatTheAppLoggedAndBackLeavesThePageThenTheDrawer() {
        cloud { _, _ -> null }
        // Cleared so the page shows only this test's log lines.
        DebugLogger.clear()
        var closed = false
        settingsScreen(onBack = { closed = true })
        compose.waitForIdle()
        // The signed-in drawer tries to load devices from a cloud that has no such route, which
        // writes the log line the page must show.
        runBlocking { settings.auth.signInWithEmail("u1@mail.example", "pw").getOrThrow() }
        waitForText(L10n.developerMode)
        compose.onNode(isToggleable() and hasAnySibling(hasText(L10n.developerMode))).performScrollTo().performClick()
        waitForText(L10n.debugLog)
        compose.onNode(hasText(L10n.debugLog) and hasClickAction()).performScrollTo().performClick()
        // The signed-in drawer loads the account's devices, which this cloud doesn't serve.
        waitForText("Settings: loadDevices failed")
        // The first back leaves the debug log page and keeps the drawer open; the second closes
        // the drawer.
        back()
        waitForText(L10n.developerMode)
        assertFalse(closed)
        back()
        assertTrue(closed)
    }

    @Test
    fun loginPasswordIsSet() {
        // An account that signed up without the app's password step (by e-mail code) is offered to set one.
        val s = signedInSettings()
        // Without the flag, settings offers to set a password instead of changing one.
        s.auth.account("ana@mail.example")!!.userMetadata.remove("has_app_password")
        tap(L10n.settingsAccountCloud)
        waitForText(L10n.setLoginPasswordSubtitle)
        compose.onNode(hasText(L10n.setLoginPasswordSubtitle, substring = true) and hasClickAction()).performScrollTo().performClick()
        // Two fields here: the new password and its confirmation.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("newsecret99")
        fields[1].performTextInput("newsecret99")
        compose.onNode(hasText(L10n.setPasswordSubmit) and hasClickAction()).performScrollTo().performClick()
        waitForText(L10n.changePasswordSuccess)
        assertEquals("newsecret99", s.auth.account("ana@mail.example")!!.password)
    }

    @Test
    fun passwordIsChanged() {
        // An account made with a password is marked as having one, so settings offers to change it.
        val s = signedInSettings()
        tap(L10n.settingsAccountCloud)
        waitForText(L10n.changePasswordSubtitle)
        compose.onNode(hasText(L10n.changePasswordSubtitle, substring = true) and hasClickAction()).performScrollTo().performClick()
        // Three fields: the current password, the new one and its confirmation.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("secret12")
        fields[1].performTextInput("newsecret99")
        fields[2].performTextInput("newsecret99")
        compose.onNode(hasText(L10n.changePasswordSubmit) and hasClickAction()).performScrollTo().performClick()
        waitForText(L10n.changePasswordSuccess)
        assertEquals("newsecret99", s.auth.account("ana@mail.example")!!.password)
    }

    // Taps the [label] button of the device row named [name] (every row has its own).
    private fun rowButton(name: String, label: String) {
        // Clicks the button whose vertical centre is nearest the row name's centre; with names at
        // y 100 and 300 and buttons at 110 and 310, the name at 300 gets the button at 310.
        val y = compose.onNode(hasText(name)).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val button = compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }
        // The matcher picks the chosen node by id, so the click cannot land on another row's
        // button with the same label.
        compose.onNode(SemanticsMatcher("$label of $name") { it.id == button.id }).performClick()
    }

    @Test
    fun signedInDeviceIsRevoked() {
        val s = signedInSettings()
        val user = s.cloud.of(s.auth.account("ana@mail.example")!!)
        // Registers a second device for the account, so the device list shows a row for it.
        user.deviceSeen("tablet-2", obj("deviceName" to "Old Tablet", "platform" to "android"))
        tap(L10n.settingsAccountCloud)
        waitForText("Old Tablet")
        rowButton("Old Tablet", L10n.delete)
        // The confirm button is taken as the last match, since the label may also match elsewhere
        // on screen.
        compose.onAllNodes(hasText(L10n.revokeOtherDevice) and hasClickAction()).onLast().performClick()
        // The server must mark the device revoked before its row disappears from the list.
        compose.waitUntil(10_000) { compose.waitForIdle(); user.devices["tablet-2"]?.has("revokedAt") == true }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Old Tablet")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun claudeCodeIsUnboundAndItsRowNoLongerOffersUnbind() {
        signedInSettings()
        // Claude Code and Codex are bound on the stand-in's computer.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(L10n.unbindAction) and hasClickAction()).fetchSemanticsNodes().size == 2 }
        rowButton("Claude Code", L10n.unbindAction)
        tap(L10n.unbindConfirm)
        waitForText("Unbound · data deleted on")
        // After the unbind, only the other app's row still offers unbind.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(L10n.unbindAction) and hasClickAction()).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun dataIsExportedHistoryClearedAndAccountDeleted() {
        val s = signedInSettings()
        // Opens the app's database file directly to seed a message; main-thread queries are
        // allowed because the test calls the DAO from the test thread.
        val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext<Context>(), QuanemexDatabase::class.java, "belmevo.db").allowMainThreadQueries().build()
        runBlocking { db.chatMessageDao().insert(ChatMessage(messageId = "m1", role = "user", content = "hi", timestamp = 1, sessionKey = "main")) }
        compose.onNode(hasText(L10n.exportData) and hasClickAction()).performScrollTo().performClick()
        waitForText("Data exported (")
        compose.onNode(hasText(L10n.clearChatHistory) and hasClickAction()).performScrollTo().performClick()
        // The last match is the confirm button in the dialog, not the row that opened it.
        compose.onAllNodes(hasText(L10n.clearChatHistory) and hasClickAction()).onLast().performClick()
        waitForText("Chat history cleared")
        // Clearing must empty the messages table.
        assertEquals(0, runBlocking { db.chatMessageDao().countAll().first() })
        db.close()
        compose.onNode(hasText(L10n.settingsAccountCloud) and hasClickAction()).performScrollTo().performClick()
        waitForText(L10n.deleteAccountSubtitle)
        compose.onNode(hasText(L10n.deleteAccount) and hasClickAction()).performScrollTo().performClick()
        // The account is deleted only after the confirmation word is typed.
        compose.onNode(hasSetTextAction()).performTextInput("DELETE")
        tap(L10n.deleteForever)
        compose.waitUntil(10_000) { compose.waitForIdle(); settings.auth.getCurrentUserId() == null }
        assertEquals(null, s.auth.account("ana@mail.example"))
    }

    @Test
    fun accountIsAddedThenSwitchedBack() {
        val s = signedInSettings()
        // Signed in, the account row names the account.
        compose.onNode(hasText(L10n.settingsAccountCloud) and hasText("ana@mail.example") and hasClickAction()).assertExists()
        // A second account exists only on the server until it signs in through the add-account
        // flow.
        val bob = s.addAccount("bob@mail.example", "secret34")
        compose.onNode(hasText(L10n.switchAccount) and hasClickAction()).performScrollTo().performClick()
        waitForText(L10n.done)
        // The last match is the add button in the account switcher.
        compose.onAllNodes(hasText(L10n.addAccount) and hasClickAction()).onLast().performClick()
        waitForText(L10n.loginPasswordTab)
        tap(L10n.loginPasswordTab)
        compose.onNode(hasTestTag("login-email")).performTextInput("bob@mail.example")
        compose.onNode(hasTestTag("login-password")).performTextInput("secret34")
        compose.onNode(hasText(L10n.signIn) and hasClickAction()).performScrollTo().performClick()
        // The drawer's current user becomes the second account.
        compose.waitUntil(10_000) { compose.waitForIdle(); settings.currentUserId == bob }
        // ana stays stored on this phone and is one tap away.
        compose.onNode(hasText(L10n.switchAccount) and hasClickAction()).performScrollTo().performClick()
        waitForText("ana@mail.example")
        tap("ana@mail.example")
        // Tapping the first account in the switcher makes it current again.
        compose.waitUntil(10_000) { compose.waitForIdle(); settings.currentUserId == s.auth.account("ana@mail.example")!!.id }
    }

    /** ST12 with protection on: Advanced Privacy's safety number of the stand-in computer, as the computer computes it. */
    @Test
    fun safetyNumberShowsTheComputerWithTheNumberItComputes() {
        val s = signedInSettings()
        val user = s.cloud.of(s.auth.account("ana@mail.example")!!)
        // With protection on, the app publishes its keys, and the test waits until the server
        // holds keys for the computer.
        settings.setE2eEnabled(true)
        compose.waitUntil(10_000) { compose.waitForIdle(); user.e2eKeys["cc"]?.isNotEmpty() == true }
        compose.onNode(hasText(L10n.e2eSafetyNumberTitle) and hasClickAction()).performScrollTo().performClick()
        waitForText("bridge-cc-1")
        compose.onNode(hasText(user.computer.safetyNumber("cc", user.e2eKeys["cc"]!!.keys.single())!!)).assertExists()
    }

    /** ST12 with protection on: support access is granted for a session of the stand-in computer (its key reaches the phone). */
    @Test
    fun supportAccessIsGrantedForAComputerSession() {
        val s = signedInSettings()
        val user = s.cloud.of(s.auth.account("ana@mail.example")!!)
        // Opens a session on the computer so its key can be typed into the support page.
        val session = user.bridge("cc").session(newId(), "/tmp")
        settings.setE2eEnabled(true)
        compose.waitUntil(10_000) { compose.waitForIdle(); user.e2eKeys["cc"]?.isNotEmpty() == true }
        compose.onNode(hasText(L10n.e2eSupportTitle) and hasClickAction()).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput(session.key)
        compose.onNode(hasText(L10n.e2eSupportGrant) and hasClickAction()).performScrollTo().performClick()
        waitForText(L10n.e2eSupportGranted)
        // The grant is stored on the server under the computer's grants document, with this
        // session's id.
        compose.waitUntil(10_000) { compose.waitForIdle(); (user.docs["grants:cc"] as? com.google.gson.JsonArray)?.any { it.asJsonObject.str("sessionId") == session.key } == true }
    }
}
