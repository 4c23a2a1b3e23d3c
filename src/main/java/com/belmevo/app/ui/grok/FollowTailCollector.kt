/*
 * Recomputes the follow-tail flag on each emitted triple, keeping it true only while the scroll
 * policy agrees and the list is not detached.
 */
package com.belmevo.app.ui.grok

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class FollowTailCollector<T>(
  private val followTailState: MutableState<Boolean>,
  private val currentDetachedState: State<Boolean>,
) : FlowCollector<Triple<Boolean, Boolean, Double>> {
  override suspend fun emit(value: Triple<Boolean, Boolean, Double>) {
    val (inProgress, streamingAssistantId, streamingAssistantText) = value
    // The policy reads the current flag before it is overwritten, and a true detached state forces
    // false whatever the policy returns.
    followTailState.value =
      GrokTranscriptScrollPolicy.shouldKeepFollowTail(
        followTailState.value,
        streamingAssistantText,
        streamingAssistantId,
        inProgress,
      ) &&
        !currentDetachedState.value
  }
}
