/*
 * Forwards each emitted set of visible link ids to the follower, paired with the seeds map as it
 * stands at that emission.
 */
package com.belmevo.app.ui.computer

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class ComputerPaperLinkFollowerCollector(
    private val follower: ComputerLinkTaskFollower,
    private val seeds: State<Map<String, LinkTaskView>>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        follower.setVisible(value, seeds.value)
    }
}
