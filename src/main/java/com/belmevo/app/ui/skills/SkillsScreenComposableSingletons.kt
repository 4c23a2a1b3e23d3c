/*
 * Holds the fixed parts of the skills screen as composable lambdas: titles, button labels, dialog
 * titles, status blocks and list items. Each is created once as a field of the object and shared
 * by every caller. The receiver type sets where a lambda fits: RowScope for button content,
 * ColumnScope for stacked status blocks, LazyItemScope for list items, and none for titles and the
 * footer.
 */
package com.belmevo.app.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal object SkillsScreenComposableSingletons {
  /**
   * Screen title at 24sp and medium weight, kept to one line and cut with an ellipsis when the
   * localized string is too long.
   */
  val tabSkillsTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.tabSkills,
      fontSize = 24.sp,
      fontWeight = FontWeight.Medium,
      color = QuanemexColors.textPrimary,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
  }
  /**
   * Draws nothing, so it can fill a slot that takes a lambda but should stay blank.
   */
  val emptyContent: @Composable () -> Unit = @Composable {
  }
  /**
   * Section header: an 8dp gap, then the string in upper case at 11sp with 0.8sp letter spacing.
   * uppercase() uses the invariant locale, not the device language's casing rules.
   */
  val comingSoonHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(8.dp))
    Text(
      L10n.deviceSkillComingSoon.uppercase(),
      fontSize = 11.sp,
      fontWeight = FontWeight.Medium,
      color = QuanemexColors.textTertiary,
      letterSpacing = 0.8.sp,
    )
  }
  /**
   * The enable and open-settings labels share one style: 12sp, accent color, medium weight.
   */
  val enableButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.deviceSkillEnable, fontSize = 12.sp, color = QuanemexColors.accent, fontWeight = FontWeight.Medium)
  }
  var openSettingsButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.deviceSkillOpenSettings, fontSize = 12.sp, color = QuanemexColors.accent, fontWeight = FontWeight.Medium)
  }
  /**
   * Stacked status block: a 36sp icon, a 12dp gap, the main message at 13sp, a 4dp gap, then a
   * 10sp hint in the tertiary color.
   */
  val serverUnreachableContent: @Composable (ColumnScope.() -> Unit) = @Composable {
    Text("📡", fontSize = 36.sp)
    Spacer(modifier = Modifier.height(12.dp))
    Text(L10n.skillsConnectingToServer, fontSize = 13.sp, color = QuanemexColors.textSecondary)
    Spacer(modifier = Modifier.height(4.dp))
    Text(L10n.skillsCheckConnection, fontSize = 10.sp, color = QuanemexColors.textTertiary)
  }
  val serverUnreachableItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // Passes 80dp and the block above to CloudEmptyCenter. The field is read each time this item
    // composes, not when the item is created.
    CloudEmptyCenter(80.dp, SkillsScreenComposableSingletons.serverUnreachableContent)
  }
  /**
   * A 28dp accent spinner with a 2dp stroke above the connecting message. This is a var, so a
   * lambda assigned here is what connectingItem shows on its next composition.
   */
  var connectingContent: @Composable (ColumnScope.() -> Unit) = @Composable {
    CircularProgressIndicator(
      modifier = Modifier.size(28.dp),
      color = QuanemexColors.accent,
      strokeWidth = 2.dp,
    )
    Spacer(modifier = Modifier.height(12.dp))
    Text(L10n.connecting, fontSize = 13.sp, color = QuanemexColors.textSecondary)
  }
  val connectingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    CloudEmptyCenter(80.dp, SkillsScreenComposableSingletons.connectingContent)
  }
  /**
   * Retry is 12sp, and the browse and clear-search labels below are 11sp, all in the accent color.
   */
  val retryButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.retry, fontSize = 12.sp, color = QuanemexColors.accent)
  }
  val browseClawHubButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.skillsBrowseClawHub, fontSize = 11.sp, color = QuanemexColors.accent)
  }
  val clearSearchButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.skillsClearSearch, fontSize = 11.sp, color = QuanemexColors.accent)
  }
  /**
   * Same layout as the unreachable block, with a 32sp icon and the none-installed message above
   * the tap-to-add hint.
   */
  val noSkillsInstalledContent: @Composable (ColumnScope.() -> Unit) = @Composable {
    Text("🧩", fontSize = 32.sp)
    Spacer(modifier = Modifier.height(12.dp))
    Text(L10n.fcSkillNoneInstalled, fontSize = 13.sp, color = QuanemexColors.textSecondary)
    Spacer(modifier = Modifier.height(4.dp))
    Text(L10n.fcSkillTapToAdd, fontSize = 10.sp, color = QuanemexColors.textTertiary)
  }
  /**
   * A blank 40dp list item with no content.
   */
  val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(40.dp))
  }
  /**
   * Delete is drawn in the error color. The cancel labels set no color, so they take the
   * surrounding content color.
   */
  val deleteButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.delete, color = QuanemexColors.error)
  }
  var deleteCancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.cancel)
  }
  val deleteDialogTitle: @Composable () -> Unit = @Composable {
    Text(L10n.fcSkillDeleteTitle)
  }
  val addCancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.cancel)
  }
  val addDialogTitle: @Composable () -> Unit = @Composable {
    Text(L10n.fcSkillAddTitle)
  }
  var saveConfigButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.fcSkillSaveConfig, color = QuanemexColors.accent)
  }
  /**
   * The two done labels differ only in color: this one is accent, and the next one uses the
   * surrounding content color.
   */
  val doneAccentButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.fcSkillDone, color = QuanemexColors.accent)
  }
  val doneButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(L10n.fcSkillDone)
  }
  /**
   * Full-width footer with 20dp padding and horizontally centered content: a 12sp line, a 4dp gap,
   * then a row with a 10sp monospace label and an arrow glyph, centered on both axes.
   */
  val discoverMoreFooter: @Composable () -> Unit = @Composable {
    Column(
      modifier = Modifier.fillMaxWidth().padding(20.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(L10n.skillsDiscoverMore, fontSize = 12.sp, color = QuanemexColors.textSecondary)
      Spacer(modifier = Modifier.height(4.dp))
      Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(
          "openclaw.ai",
          fontSize = 10.sp,
          color = QuanemexColors.textTertiary,
          fontFamily = FontFamily.Monospace,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("↗", fontSize = 10.sp, color = QuanemexColors.textTertiary)
      }
    }
  }
}
