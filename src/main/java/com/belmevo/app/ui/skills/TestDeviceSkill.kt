package com.belmevo.app.ui.skills

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run a device-skill test on a background thread, then record the result. */
internal suspend fun testDeviceSkill(
    testResults: SnapshotStateMap<String, String>,
    skill: DeviceSkill,
    testingKeys: SnapshotStateMap<String, Boolean>,
    context: Context,
) {
    val result =
        withContext(Dispatchers.IO) {
            // The test may block, so it runs on the IO dispatcher.
            runDeviceSkillTest(context, skill)
        }
    // If the test throws, neither map is updated and the testing flag stays as it was.
    testResults[skill.id.key] = result
    testingKeys[skill.id.key] = false
}
