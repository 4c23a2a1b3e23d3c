package com.belmevo.app.ui.navigation

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.belmevo.app.ui.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope

@Composable
private fun SettingsRouteContent(
    stateHolder: SaveableStateHolder,
    reconnectViewModel: () -> Unit,
    drawerOffset: Animatable<Float, AnimationVector1D>,
    drawerScope: CoroutineScope,
    settings: MutableState<Boolean>,
    drawerWidthPx: Float,
    spring: SpringSpec<Float>,
    leftDrawerOffset: Animatable<Float, AnimationVector1D>,
    composerSuppressKeyboardLaunch: MutableState<Boolean>,
    drawerWidthPxValue: Float,
    softwareKeyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    focusView: View,
    pushNavigationViewModel: PushNavigationViewModel,
    drawerOpen: MutableState<Boolean>,
    dragX: MutableState<Float?>,
    settingsOnly: MutableState<Boolean>,
    composerHydrationMode: MutableState<Boolean>,
    composerDragX: MutableState<Float?>,
    composerExporting: MutableState<Boolean>,
    composerExportingTarget: MutableState<Boolean>,
    composerForcedKeyboardOpen: MutableState<Boolean>,
    settingsScrollTarget: MutableState<String?>,
    settingsReconnectVisible: MutableState<Boolean>,
    systemPhotoPickerAlbumSubtitle: MutableIntState,
) {
    // Keying the provider by the settings route keeps this screen's saveable state under one key,
    // so leaving and returning restores it while the holder keeps that entry.
    stateHolder.SaveableStateProvider(Screen.Settings.route) {
        // A new close lambda is built only when one of these keyed values changes; otherwise
        // recomposition reuses the same instance.
        val closeSettingsDrawers = remember(
            drawerOffset, settings, drawerScope, drawerWidthPx, spring,
            leftDrawerOffset, composerSuppressKeyboardLaunch, drawerWidthPxValue,
            softwareKeyboardController, focusManager, focusView,
        ) {
            {
                // Back from settings is handled by the shared drawer-closing routine, which is
                // handed every drawer and composer state it works on.
                quanemexNavHostCloseDrawers(
                    drawerOffset,
                    drawerScope,
                    drawerOpen,
                    dragX,
                    settingsOnly,
                    settings,
                    composerHydrationMode,
                    drawerWidthPx,
                    spring,
                    leftDrawerOffset,
                    composerDragX,
                    composerExporting,
                    composerExportingTarget,
                    composerSuppressKeyboardLaunch,
                    composerForcedKeyboardOpen,
                    drawerWidthPxValue,
                    softwareKeyboardController,
                    focusManager,
                    focusView,
                )
            }
        }
        // Reading the value here makes this content recompose when the target is set or cleared.
        val scrollTarget = settingsScrollTarget.value
        // The pending scroll target is only applied once, then cleared.
        val clearScrollTarget = remember {
            { settingsScrollTarget.value = null }
        }
        // The suspend lambda is rebuilt only when the view model instance changes.
        val backToRemoteHosts = remember<suspend (String) -> Unit>(pushNavigationViewModel) {
            { hostId -> pushNavigationViewModel.openRemoteHostSort(hostId) }
        }
        val reconnectVisibleChanged = remember {
            { visible: Boolean -> settingsReconnectVisible.value = visible }
        }
        // Reading intValue here means a new album entry count recomposes the settings screen.
        SettingsScreen(
            onBack = closeSettingsDrawers,
            onReconnect = reconnectViewModel,
            initialScrollTarget = scrollTarget,
            onInitialScrollConsumed = clearScrollTarget,
            onBackToRemoteHosts = backToRemoteHosts,
            onReconnectVisibleChanged = reconnectVisibleChanged,
            albumEntryCount = systemPhotoPickerAlbumSubtitle.intValue,
        )
    }
}
