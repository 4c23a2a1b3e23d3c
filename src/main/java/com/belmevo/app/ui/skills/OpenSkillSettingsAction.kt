/*
 * Opens a settings screen for one skill. The health skill is routed to openHealthConnect, and
 * every other skill opens this app's system app-details page.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenSkillSettingsAction(
    private val skill: DeviceSkill,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        when (skill.id) {
            DeviceSkillId.HEALTH -> openHealthConnect(context)
            else -> {
                // The URI has the scheme "package" and this app's package name, which is the form
                // the app details settings action expects.
                val intent = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                )
                context.startActivity(intent)
            }
        }
    }
}
