/*
 * Runs SkillsViewModel and AgentCloudSkillsViewModel against a StandInAccount server, some cases
 * headless and some through Compose screens. A relay connection covers the gateway path: toggling
 * and listing skills, and the browse button on the empty page. A direct connection is expected to
 * put the model in the FastClawMode state for installing from a repository URL, configuring and
 * deleting. The last two cases write a SKILL.md under a temporary folder's .claude/skills path and
 * expect its heading to appear as the description.
 */
package com.belmevo.app.ui.skills

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.ui.login.composeRules
import com.belmevo.app.ui.login.newComposeRule
import com.belmevo.app.util.L10n
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * SK1 and SK3 against the stand-in: the gateway's skills listed and toggled, a skill installed
 * from a GitHub URL, configured and deleted; an agent's cloud skills in a folder.
 */
@RunWith(RobolectricTestRunner::class)
class SkillsJobTest {
    private val cloud = StandInAccount()

    /**
     * Kept apart from the rule chain so that tests can set content and query nodes on it.
     */
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    @After
    fun tearDown() = cloud.close()

    /**
     * Each call opens a fresh connection; the tests expect relay true to give the gateway list and
     * false to give FastClawMode.
     */
    private fun viewModel(relay: Boolean): SkillsViewModel {
        val ws = cloud.connect(relay)
        return SkillsViewModel(cloud.context, cloud.api, cloud.prefs, ws, DeviceToolBridge(cloud.context, ws), AgentDisplayMode(cloud.prefs, cloud.api, cloud.store))
    }

    @Test
    fun gatewaySkillsAreListedAndToggled() {
        val vm = viewModel(relay = true)
        // The toggle goes out before any refresh; togglingKeys empties once the request settles,
        // and no error is expected.
        vm.toggleSkill("weather", true)
        cloud.waitUntil("the toggle") { vm.togglingKeys.value.isEmpty() }
        assertNull(vm.toggleError.value)
        vm.refreshCloudSkills()
        // The as? cast yields null while the state is not Loaded, so polling does not throw before
        // the list arrives.
        cloud.waitUntil("the list") { (vm.cloudUiState.value as? SkillsUiState.Loaded)?.skills?.isNotEmpty() == true }
        val skill = (vm.cloudUiState.value as SkillsUiState.Loaded).skills.single()
        assertEquals("weather" to true, skill.skillKey to skill.enabled)
    }

    @Test
    fun theEmptyGatewayPageOpensOpenClawsSite() {
        val vm = viewModel(relay = true)
        // The screen receives the same view model, so the test and the UI share its state.
        compose.setContent { SkillsScreen(onBack = {}, viewModel = vm) }
        compose.onNode(hasText(L10n.skillsTabCloud)).performClick()
        // Waits up to 20 seconds for the browse button on the cloud tab of a gateway with no
        // skills.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(L10n.skillsBrowseClawHub)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(L10n.skillsBrowseClawHub)).performClick()
        // The click must start an activity whose data string is the expected site address.
        assertEquals("https://openclaw.ai", shadowOf(cloud.context as Application).nextStartedActivity?.dataString)
    }

    @Test
    fun aGitHubSkillIsInstalledConfiguredAndDeleted() {
        val vm = viewModel(relay = false)
        // Installing waits until the non-relay connection has put the model in FastClawMode.
        cloud.waitUntil("FastClaw mode") { vm.cloudUiState.value == SkillsUiState.FastClawMode }
        // The pending sentinel tells "no callback yet" apart from a callback with null, which this
        // test treats as success.
        var result: String? = "pending"
        vm.installFastClawSkill("https://github.com/me/weather-skill") { result = it }
        cloud.waitUntil("the install") { result != "pending" }
        assertNull(result)
        assertEquals(listOf("weather-skill"), vm.fastClawSkills.value.map { it.id })
        // The new config is checked right away with no wait, so the update is expected to show in
        // the state at once.
        vm.setFastClawSkillConfig("weather-skill", mapOf("unit" to "metric"))
        assertEquals(mapOf("unit" to "metric"), vm.fastClawSkills.value.single().config)
        vm.deleteFastClawSkill("weather-skill")
        cloud.waitUntil("the delete") { vm.fastClawSkills.value.isEmpty() }
    }

    @Test
    fun grokCloudSkillDialogsShowASkillAndAskForANewOne() {
        val folder = java.nio.file.Files.createTempDirectory("work").toFile()
        // The heading of this SKILL.md is what both tests expect as the description of the deploy
        // skill.
        java.io.File(folder, ".claude/skills/deploy").apply { mkdirs() }.resolve("SKILL.md").writeText("# Deploy the app\n")
        // Grok asks the computer the account has chosen.
        runBlocking { cloud.api.refreshWorkConnections() }
        var asked: String? = null
        val vm = AgentCloudSkillsViewModel(cloud.api)
        compose.setContent {
            // The install callback turns a name into "install name", and the asked callback stores
            // whatever the dialog passes on.
            AgentCloudSkillsScreen("grok", folder.path, L10n.grokCloudSkillsTitle, "", "", { "install $it" }, { asked = it }, vm)
        }
        fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        // The wait ends on either outcome, so a load error fails at assertNull instead of timing
        // out.
        compose.waitUntil(20_000) { shows("deploy") || vm.error.value != null }
        assertNull(vm.error.value)
        // Opening the skill shows its description, and OK closes that dialog.
        compose.onNode(hasText("deploy")).performClick()
        compose.onNode(hasText("Deploy the app")).assertExists()
        compose.onNode(hasText(L10n.ok)).performClick()
        // The install button opens a prompt with a cancel button and a text field.
        compose.onNode(hasText(L10n.ccInstallSkillButton)).performClick()
        compose.onNode(hasText(L10n.cancel)).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("lint")
        compose.onNode(hasText(L10n.ccInstallSkillSend)).performClick()
        // The typed name went through the install callback before reaching asked.
        assertEquals("install lint", asked)
    }

    @Test
    fun anAgentsCloudSkillsAreListedForItsFolder() {
        val folder = java.nio.file.Files.createTempDirectory("work").toFile()
        java.io.File(folder, ".claude/skills/deploy").apply { mkdirs() }.resolve("SKILL.md").writeText("# Deploy the app\n")
        val vm = AgentCloudSkillsViewModel(cloud.api)
        // load runs asynchronously, so the wait ends on either a catalog or an error.
        vm.load("cursor", folder.path)
        cloud.waitUntil("the catalog") { vm.catalog.value.skills.isNotEmpty() || vm.error.value != null }
        // The error value is the assertion message, so a failed load explains itself.
        assertEquals(vm.error.value, listOf("deploy" to "Deploy the app"), vm.catalog.value.skills.map { it.name to it.description })
    }
}
