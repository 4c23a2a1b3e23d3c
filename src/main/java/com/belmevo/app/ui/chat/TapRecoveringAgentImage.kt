package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belmevo.app.data.media.AgentImageLoad
import com.belmevo.app.data.model.CCMedia

/**
 * A tap on an agent image opens the freshly resolved source if there is one, else
 * the ready address when the image was decoded from it; otherwise it opens what is
 * painted.
 */
internal suspend fun tapRecoveringAgentImage(
  ready:         AgentImageLoad.Ready?,
  latestMedia:   State<CCMedia>,
  latestResolve: State<suspend (CCMedia, retry: Boolean) -> String?>,
  decoded:       Boolean,
  painted:       MutableState<String>,
  full:          MutableState<String>,
) {
  // A failed resolve is not retried here. The ready address is only used when the image was
  // decoded from it.
  full.value =
    readResolved(
      latestMedia.value,
      latestResolve.value,
      false,
    ) ?: ready?.address?.takeIf { decoded } ?: painted.value
}
