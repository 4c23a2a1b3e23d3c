package com.belmevo.app.ring

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Each entry is an object property, so every lambda is built once and the same instance is handed
 * out on each recomposition instead of a new lambda per call.
 */
object ComposableSingletonsRingUiKt {
  /**
   * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
   * content in a row.
   */
  internal val `lambda$62636552`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val `lambda$-358490161`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRetrieve
    )
  }

  internal val `lambda$-964705509`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoverDraft
    )
  }

  internal val `lambda$1524071139`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringAdd
    )
  }

  /**
   * This delete label uses the secondary text colour, while the one at 49 keeps the default
   * colour. Keep the two separate if the styles are meant to differ.
   */
  internal val `lambda$-1446440621`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringDelete,
      color = QuanemexColors.textSecondary
    )
  }

  /**
   * A receiver-less lambda matches slots like AlertDialog's title and text, which take a plain
   * composable. It cannot replace a RowScope one without changing the type.
   */
  internal val `lambda$1008820195`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringDeleteTitle
    )
  }

  internal val `lambda$-1831697334`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringDelete
    )
  }

  internal val `lambda$2004325632`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringCopyDraft
    )
  }

  internal val `lambda$-1508859133`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringGotIt
    )
  }

  internal val `lambda$-315633157`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationEnter
    )
  }

  internal val `lambda$421342406`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationEnter
    )
  }

  internal val `lambda$-1555556287`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryConnect
    )
  }

  internal val `lambda$-1089993567`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationCreate
    )
  }

  internal val `lambda$-817263720`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationCancel
    )
  }

  /**
   * Several entries show the same string, such as cancel here and at 11, 163, 212 and 230. They
   * are separate values, so changing one leaves the others as they are.
   */
  internal val `lambda$-2140289656`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val `lambda$-41529599`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationHint
    )
  }

  internal val `lambda$314482882`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationCopy
    )
  }

  internal val `lambda$-1947013654`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationEnter
    )
  }

  internal val `lambda$818414419`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationPhone
    )
  }

  internal val `lambda$945053090`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationCreate
    )
  }

  internal val `lambda$945107132`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringMigrationMac
    )
  }

  internal val `lambda$1065172963`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryTitle
    )
  }

  internal val `lambda$702147206`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryTitle
    )
  }

  internal val `lambda$78590274`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringRecoverySteps
    )
  }

  /**
   * Erase labels use the error colour. The entry at 169 has no colour argument, so it renders in
   * its slot's default style.
   */
  internal val `lambda$1178562650`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryErase,
      color = QuanemexColors.error
    )
  }

  internal val `lambda$-1669823780`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val `lambda$-1639301727`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryErase
    )
  }

  internal val `lambda$-211762380`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringRecoveryErase,
      color = QuanemexColors.error
    )
  }

  internal val `lambda$-47004405`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringGotIt
    )
  }

  internal val `lambda$1185292836`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringTestHaptic
    )
  }

  internal val `lambda$-1917902173`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringTestHaptic
    )
  }

  internal val `lambda$198710147`: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.ringHapticNotice
    )
  }

  internal val `lambda$-868739839`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringCancelConnection
    )
  }

  internal val `lambda$2034557767`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val `lambda$-1803626723`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringAdd
    )
  }

  internal val `lambda$-1463905839`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringUpdateCancel
    )
  }

  internal val `lambda$1909933541`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.cancel
    )
  }

  internal val `lambda$846214596`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringUpdateChoose
    )
  }

  internal val `lambda$-1268932488`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringPointerRead
    )
  }

  internal val `lambda$-1214577524`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringUpdateRead
    )
  }

  internal val `lambda$-1468966931`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ringUpdateStart
    )
  }
}
