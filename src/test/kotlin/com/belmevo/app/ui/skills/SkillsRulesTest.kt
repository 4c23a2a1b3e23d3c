/*
 * Checks skill helpers directly and the phone tools under Robolectric: the ordering of
 * groupSkills, the JSON that DeviceToolDefs produces, config completeness for an installed
 * FastClaw skill, CSV quoting, and the location tool with and without permission.
 */
package com.belmevo.app.ui.skills

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.util.L10n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules SK1 and SK2 rest on: grouping, the tool schema, FastClaw config and the phone tools. */
@RunWith(RobolectricTestRunner::class)
class SkillsRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun skillsGroupBySourceWithBundledFirstAndUnknownLast() {
        // The last group's title is compared with a localized string, so the language is fixed
        // first.
        L10n.setLanguage("en")
        val groups = groupSkills(
            listOf(
                SkillInfo("a", "a", source = "weird"),
                SkillInfo("b", "b", source = "openclaw-managed", bundled = true),
                SkillInfo("c", "c", source = "openclaw-workspace"),
            ),
        )
        // Workspace skills come first, then the bundled managed one, and the unknown source last.
        assertEquals(listOf(listOf("c"), listOf("b"), listOf("a")), groups.map { (_, skills) -> skills.map { it.skillKey } })
        // The unknown source lands under the Other group title.
        assertEquals(L10n.skillsGroupOther, groups.last().first)
    }

    @Test
    fun toolSchemaOmitsRequiredFlagsAndTypesArrays() {
        // Serializes the health_query definition and takes its parameters array.
        val query = DeviceToolDefs.toJson(DeviceToolDefs.find("health_query")!!).getJSONArray("parameters")
        val types = query.getJSONObject(0)
        // The first parameter is an array that gives its element type under items and has no
        // required key.
        assertEquals("string", types.getJSONObject("items").getString("type"))
        assertFalse(types.has("required"))
        // The fifth parameter has an explicit required set to false.
        assertFalse(query.getJSONObject(4).getBoolean("required"))
        assertEquals(DeviceSkillId.REMINDERS, DeviceToolDefs.find("reminders_complete")!!.skill)
    }

    @Test
    fun aFastClawSkillNeedsItsRequiredConfig() {
        val definition = FastClawSkillDefinition(
            "weather", "Weather", "", "1.0.0", "me",
            config = mapOf("key" to FastClawSkillConfigField(true, "API key"), "unit" to FastClawSkillConfigField(false, "Unit")),
        )
        val meta = FastClawSkillMeta("https://github.com/me/weather", 1, 1)
        // A required key holding only whitespace counts as missing, while the optional unit may be
        // absent.
        assertFalse(InstalledFastClawSkill(definition, mapOf("key" to " "), meta).configComplete)
        assertTrue(InstalledFastClawSkill(definition, mapOf("key" to "k"), meta).configComplete)
        // A field with a comma or quotes is wrapped in quotes and each inner quote doubled, so
        // b,"c" becomes "b,""c""".
        assertEquals("a,\"b,\"\"c\"\"\"", HealthExportCodec.csvRow(listOf("a", "b,\"c\"")))
    }

    @Test
    fun phoneToolsAskForTheirPermissionAndAnswerFromTheDevice() = runBlocking {
        // Without the permission the tool fails, and the test button reports it.
        assertTrue(DeviceSkillExecutor.testSkill(context, DeviceSkillId.LOCATION).startsWith("Error"))
        // Granting the permission, enabling GPS and simulating a fix let the tool answer from the
        // device.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; time = 1_000 })
        // The tool is dispatched with an empty argument object.
        val answer = DeviceToolDefs.find("location_current")!!.dispatch(context, org.json.JSONObject())
        assertTrue(answer, answer.startsWith("Current location: 48.85, 2.35"))
        // Once granted, the manager reports the location skill as AUTHORIZED.
        val skill = DeviceSkillManager.getSkills(context).first { it.id == DeviceSkillId.LOCATION }
        assertEquals(PermissionStatus.AUTHORIZED, skill.permissionStatus)
    }
}
