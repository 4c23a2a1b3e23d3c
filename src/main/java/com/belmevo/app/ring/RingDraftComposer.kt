package com.belmevo.app.ring

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.TextFieldValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belmevo.app.util.L10n

/**
 * Places ring voice-draft transcripts into the visible composer. Each write
 * checks that the target is unchanged, the screen is idle and shown, and the
 * field still holds the text the draft was based on.
 */

@Composable
fun RingDraftEffect(
  target: RingConversation?,
  text: String,
  idle: Boolean,
  read: () -> String,
  apply: (String) -> Unit,
  vm: RingViewModel = hiltViewModel(),
) {
  val modelRecords by vm.ring.records.collectAsState()
  val owner = LocalLifecycleOwner.current.lifecycle
  // Seeded from the current state so the first composition is right before any lifecycle event
  // arrives.
  val resumed = remember(owner) { mutableStateOf(owner.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
  DisposableEffect(owner) {
    val selfRegistered = LifecycleEventObserver { _, _ ->
      resumed.value = owner.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }
    owner.addObserver(selfRegistered)
    onDispose { owner.removeObserver(selfRegistered) }
  }
  val view = LocalView.current
  // The placement callback may run after this composition; keep the latest
  // inputs readable from it (idle AND lifecycle), and re-check them there.
  val latestTarget = rememberUpdatedState(target)
  // Idle and resumed are combined here, so the callback sees both as they are when it runs.
  val latestIdle = rememberUpdatedState(idle && resumed.value)
  val latestRead = rememberUpdatedState(read)
  val latestApply = rememberUpdatedState(apply)
  val lastAttempt = remember { mutableStateOf<Triple<String, String, String>?>(null) }

  LaunchedEffect(modelRecords, target, text, idle, resumed.value) {
    if (target == null || !target.valid
      || !idle
      || !resumed.value
      || !view.isShown
    ) return@LaunchedEffect
    // Only the oldest pending draft for this target is placed, and only once it
    // is no longer transcribing.
    val runnable = modelRecords
      .filter {
        it.state == "pending" && it.draft?.target == target &&
          it.draft?.phase in setOf("transcribing", "ready", "placing")
      }
      .sortedWith(compareBy({ it.startUnix }, { it.id.hex }))
      .firstOrNull() ?: return@LaunchedEffect
    val draft = runnable.draft ?: return@LaunchedEffect
    // The oldest runnable draft is still transcribing, so wait for it. Later drafts are never
    // placed ahead of it.
    if (draft.phase == "transcribing") return@LaunchedEffect
    val fingerprint = Triple(runnable.id.hex, draft.phase, text)
    // Same record, phase and field text as the last attempt: skip, so record updates or
    // recompositions don't place the draft twice. A change in text or phase allows one new
    // attempt.
    if (lastAttempt.value == fingerprint) return@LaunchedEffect
    lastAttempt.value = fingerprint
    vm.ring.placeDraft(runnable.id, target, text) { before, transcript ->
        // Re-check at the last possible moment.
        if (latestTarget.value != target || !latestIdle.value || !view.isShown) return@placeDraft false to latestRead.value()
        // The field changed since the draft was based on `before`, so leave the user's edit alone
        // and report the current text instead.
        if (latestRead.value() != before) return@placeDraft false to latestRead.value()
        latestApply.value(transcript)
        true to latestRead.value()
    }
  }
}

/** Menu entry that selects [target] as the conversation for ring voice drafts. */
@Composable
fun RingDraftMenuItem(
  target: RingConversation?,
  dismiss: () -> Unit,
  vm: RingViewModel = hiltViewModel(),
) {
  val link by vm.ring.linkState.collectAsState()
  val developerMode by vm.developerMode.collectAsState(false)
  val selected by vm.ring.draftConversation.collectAsState()
  // This condition must match ringDraftAvailable so callers agree with whether the item shows.
  if (target == null || !target.valid ||
    (!developerMode && vm.ring.boundAddress == null && link == RingManager.Link.IDLE)
  ) return
  DropdownMenuItem(
    text = {
      val active = selected == target
      Text(if (active) L10n.ringConversationSelected else L10n.ringUseConversation)
    },
    onClick = {
      vm.ring.selectDraftConversation(target)
      dismiss()
    },
  )
}

/** Whether [RingDraftMenuItem] would be shown for [target]. */
@Composable
fun ringDraftAvailable(
  target: RingConversation?,
  vm: RingViewModel = hiltViewModel(),
): Boolean {
  val link by vm.ring.linkState.collectAsState()
  val developerMode by vm.developerMode.collectAsState(false)
  return target != null && target.valid &&
    (developerMode || vm.ring.boundAddress != null || link != RingManager.Link.IDLE)
}

/** One composer field per key for the current account. It is a TextFieldValue
 *  so selection and IME composition are kept. */
@Composable
fun rememberRingComposerField(
  key: Any,
  vm: RingViewModel = hiltViewModel(),
): MutableState<TextFieldValue> {
  val account by vm.account.collectAsState()
  // One map per account, so switching accounts starts every field empty. Returning to an earlier
  // key gets its saved state back.
  val saved = remember(account) { mutableMapOf<Any, MutableState<TextFieldValue>>() }
  return remember(account, key) {
    saved.getOrPut(key) { mutableStateOf(TextFieldValue("")) }
  }
}

@Composable
fun ringComposerAccount(vm: RingViewModel = hiltViewModel()): String? =
  vm.account.collectAsState().value
