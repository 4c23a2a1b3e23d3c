/*
 * Runs the executor's test for the skill's id and returns its string result.
 */
package com.belmevo.app.ui.skills

import android.content.Context

internal suspend fun runDeviceSkillTest(
    context: Context,
    skill: DeviceSkill,
): String = DeviceSkillExecutor.testSkill(context, skill.id)
