/*
 * Holds composable lambdas that each show one L10n string in a Text, created once as fields of the
 * object and shared by every caller; the RowScope ones fit button content slots, the others title
 * and text-field slots.
 */
package com.belmevo.app.ui.skills

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n

internal object AgentCloudSkillsScreenComposableSingletons {
  val okButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.ok)
  }
  var installSkillTitle: @Composable (() -> Unit) = @Composable {
    Text(L10n.ccInstallSkillTitle)
  }
  var installSkillPlaceholder: @Composable (() -> Unit) = @Composable {
    Text(L10n.ccInstallSkillPlaceholder)
  }
  var installSkillSendText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.ccInstallSkillSend)
  }
  val cancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.cancel)
  }
}
