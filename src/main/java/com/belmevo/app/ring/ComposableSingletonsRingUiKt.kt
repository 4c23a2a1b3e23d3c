/*
 * Supplies ready-made composable lambdas, each of which renders one Text whose string is read from
 * L10n, with a few tinted through QuanemexColors. Entries come in two shapes: RowScope extension
 * lambdas, usable only where a slot with a RowScope receiver is expected, and receiver-less
 * lambdas for plain () -> Unit slots. Because every entry is a val on an object, each lambda is
 * created once and the same instance is returned on every access, so callers pass an identical
 * reference on each recomposition. Several entries render the same string and differ only in
 * receiver type, color or name.
 */
package com.belmevo.app.ring

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object ComposableSingletonsRingUiKt {
  /**
   * L10n.cancel is evaluated each time this lambda composes, not once when the object is
   * initialized; the same holds for every entry below.
   */
  internal val deleteCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val retrieveText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRetrieve
    )
  }

  internal val recoverDraftText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoverDraft
    )
  }

  internal val addText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringAdd
    )
  }

  /**
   * Shows the same string as deleteConfirmText below but is tinted with textSecondary, while the
   * confirm variant passes no color and keeps the Text default.
   */
  internal val deleteText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringDelete,
      color = QuanemexColors.textSecondary
    )
  }

  /**
   * Has no receiver, so it fits a () -> Unit slot and cannot be passed where a RowScope extension
   * is required; string-identical entries such as migrationEnterTitle and migrationEnterText
   * therefore exist in both shapes.
   */
  internal val deleteTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringDeleteTitle
    )
  }

  internal val deleteConfirmText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringDelete
    )
  }

  internal val copyDraftText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringCopyDraft
    )
  }

  internal val gotItText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringGotIt
    )
  }

  internal val migrationEnterTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationEnter
    )
  }

  internal val migrationEnterText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationEnter
    )
  }

  internal val recoveryConnectText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryConnect
    )
  }

  internal val migrationCreateText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationCreate
    )
  }

  internal val migrationCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationCancel
    )
  }

  internal val migrationDialogCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val migrationHint: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationHint
    )
  }

  internal val migrationCopyText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationCopy
    )
  }

  /**
   * This is the third entry that renders ringMigrationEnter. It has no receiver, like
   * migrationEnterTitle, and the two are distinct instances with identical output.
   */
  internal val migrationEnterLabel: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationEnter
    )
  }

  internal val migrationPhoneText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationPhone
    )
  }

  internal val migrationCreateTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationCreate
    )
  }

  internal val migrationMacText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationMac
    )
  }

  internal val recoveryTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryTitle
    )
  }

  internal val recoveryTitleText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryTitle
    )
  }

  internal val recoverySteps: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringRecoverySteps
    )
  }

  /**
   * Tinted with QuanemexColors.error, as is recoveryEraseConfirmText, whereas recoveryEraseTitle
   * shows the same string without a color argument.
   */
  internal val recoveryEraseText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryErase,
      color = QuanemexColors.error
    )
  }

  internal val recoveryCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val recoveryEraseTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryErase
    )
  }

  internal val recoveryEraseConfirmText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryErase,
      color = QuanemexColors.error
    )
  }

  /**
   * Output matches gotItText, yet it is a separate lambda object, so a reference comparison
   * between the two is false.
   */
  internal val hapticGotItText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringGotIt
    )
  }

  internal val testHapticTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringTestHaptic
    )
  }

  internal val testHapticText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringTestHaptic
    )
  }

  internal val hapticNotice: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringHapticNotice
    )
  }

  internal val cancelConnectionText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringCancelConnection
    )
  }

  internal val connectionCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  /**
   * Renders the same ringAdd string as addText; the two are independent vals, so editing one
   * leaves the other unchanged.
   */
  internal val addRingText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringAdd
    )
  }

  /**
   * Uses the dedicated ringUpdateCancel string, whereas updateDialogCancelText below uses the
   * shared L10n.cancel.
   */
  internal val updateCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringUpdateCancel
    )
  }

  internal val updateDialogCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val updateChooseText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringUpdateChoose
    )
  }

  internal val pointerReadText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringPointerRead
    )
  }

  internal val updateReadText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringUpdateRead
    )
  }

  internal val updateStartText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringUpdateStart
    )
  }
}
