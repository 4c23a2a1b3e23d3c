/*
 * Draws one remote host as a card in a lazy list: a privacy screen preview, the host name, a live
 * status label, an older privacy reading when needed, and then either a release button or a hint.
 * The class holds the host list, view model and state, and each call looks up its host by index.
 * Every choice comes from queries on the state, and the only action, releasing privacy, goes to
 * the view model.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import java.text.DateFormat
import java.util.Date

class MobilePrivacyHostItem(
  private val items: List<RemoteHost>,
  private val model: RemoteHostListViewModel,
  private val state: RemoteHostListState,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
      // The index must be inside the bounds of items, or this lookup throws.
      val host = items[index]
      Column(
        modifier =
          Modifier
            .fillMaxWidth()
            .background(QuanemexColors.surfaceLight, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        MobilePrivacyScreenPreview(model, host, state.previewScreen(host))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
          // Uses the hardware name when it is present and falls back to the display name
          // otherwise.
          Text(
            host.hardwareName ?: host.displayName,
            fontWeight = FontWeight.SemiBold,
          )
          val label = state.label(host)
          // The polite live region makes screen readers announce label changes without cutting off
          // other speech.
          Text(
            label,
            color = QuanemexColors.textSecondary,
            fontSize = 14.sp,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
          )
          val observation = state.lastPrivacyObservations[host.id]
          // Shows the last known reading only when the privacy state is not current or the host is
          // unreachable. Nothing is shown if no observation exists.
          if (!state.privacyCurrent(host) || !host.reachable) {
            if (observation != null) {
              val known = if (observation.active) L10n.MobilePrivacy.knownActive else L10n.MobilePrivacy.knownInactive
              // Reads receivedAt as epoch milliseconds and shows it in the device's short time
              // style.
              val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(observation.receivedAt))
              Text("$known · $time", color = QuanemexColors.textSecondary, fontSize = 12.sp)
            }
          }
        }
        // The order of the branches matters: the release button comes first, an unlocking release
        // hides all hints, and hints appear only for a current, reachable host.
        if (state.canReleasePrivacy(host)) {
          Button(
            onClick = { model.releasePrivacy(host.id) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.textPrimary),
          ) {
            RemotePrivacyButtonLabel(
              busy = state.privacyReleases[host.id] is RemotePrivacyRelease.Unlocking,
              row = state.privacyRow(host) ?: RemotePrivacyRow.Active,
            )
          }
        } else if (state.privacyReleases[host.id] is RemotePrivacyRelease.Unlocking) {
          // Nothing is shown here while the release is unlocking.
        } else if (state.privacyCurrent(host) && host.reachable) {
          // The first match wins. An active host that is not claim-ready is offline. Any other
          // active host gets the unsupported text and help. An inactive host that advertises the
          // release feature gets the prompt to enable it on the computer.
          when {
            RemoteHostPrivacy.isActive(host) && !host.claimReady ->
              Text(L10n.MobilePrivacy.offline, fontSize = 12.sp)
            RemoteHostPrivacy.isActive(host) -> {
                Text(
                  L10n.MobilePrivacy.unsupported,
                  fontSize = 12.sp,
                )
                Text(L10n.MobilePrivacy.releaseHelp, color = QuanemexColors.textSecondary, fontSize = 12.sp)
              }
            host.hostFeatures.contains("local-privacy.release.v1") ->
              Text(L10n.MobilePrivacy.enableOnComputer, color = QuanemexColors.textSecondary, fontSize = 12.sp)
            else -> Unit
          }
        }
      }
    }
}
