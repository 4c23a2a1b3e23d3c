/*
 * Starts a skill test. It marks the skill's key as testing in the shared map at once, then runs
 * testDeviceSkill in the given coroutine scope. That call receives the same testing and result
 * maps, along with the skill and the context.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TestSkillAction(
    private val testingKeys: SnapshotStateMap<String, Boolean>,
    private val skill: DeviceSkill,
    private val coroutineScope: CoroutineScope,
    private val testResults: SnapshotStateMap<String, String>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Setting the flag before launching lets the card show its testing state on the next
        // recomposition, even before the test coroutine has started.
        testingKeys[skill.id.key] = true
        coroutineScope.launch {
            testDeviceSkill(
                testResults = testResults,
                skill = skill,
                testingKeys = testingKeys,
                context = context,
            )
        }
    }
}
