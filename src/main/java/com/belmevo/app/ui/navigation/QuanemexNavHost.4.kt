package com.belmevo.app.ui.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belmevo.app.ui.chat.ChatScreen
import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.home.HomeScreen
import com.belmevo.app.ui.home.HomeViewModel
import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceIn

@Composable
fun QuanemexNavHost(
    cursorConnectionViewModel: CursorConnectionViewModel,
    onLargeTextChanged: (Boolean) -> Unit,
    openSettingsSignal: Int = 0,
    widgetQuickActionSignal: Int = 0,
    modifier: Modifier = Modifier
) {
    val view = LocalView.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val homeViewModel: HomeViewModel = viewModel()
    val saveableStateHolder = rememberSaveableStateHolder()
    // Home starts on the negative side and settings on the positive side, so the sign tells the
    // two drawers apart.
    val homeOffsetState = remember { mutableFloatStateOf(-1f) }
    val settingsOffsetState = remember { mutableFloatStateOf(1f) }
    // These also divide the offset in the scrim alpha, so changing one changes the offset at which
    // the scrim fully fades out.
    val homeMaxOffset = 0.96f
    val settingsMaxOffset = 0.96f
    // The animatables start at the same magnitudes as the max offsets, so both begin at their
    // closed positions.
    val homeOffsetAnimatable = remember { Animatable(-homeMaxOffset) }
    val settingsOffsetAnimatable = remember { Animatable(settingsMaxOffset) }
    val coroutineScope = rememberCoroutineScope()
    // A damping ratio below 1 lets the spring overshoot its target a little, which the clamp on
    // the scrim alpha absorbs.
    val springSpec = spring<Float>(
        dampingRatio = 0.82f,
        stiffness = Spring.StiffnessLow
    )
    val homeOpenState = remember { mutableStateOf(false) }
    val settingsOpenState = remember { mutableStateOf(false) }
    val chatFocusState = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showChangeTokenSheet = remember { mutableStateOf(false) }
    val showResetPinDialog = remember { mutableStateOf(false) }
    val showNewChatConfirm = remember { mutableStateOf(false) }
    val showExportPicker = remember { mutableStateOf(false) }
    val showSavedToast = remember { mutableStateOf(false) }
    val showImportResultBanner = remember { mutableStateOf(false) }
    val showMemoryImportPicker = remember { mutableStateOf(false) }
    // True while either drawer is open; it keeps the chat from asking for focus under a drawer.
    val drawerOpen = homeOpenState.value || settingsOpenState.value

    // Only a caller-supplied modifier that differs from the empty Modifier replaces fillMaxSize,
    // so such a caller must set the size itself.
    Box(modifier = if (modifier == Modifier) Modifier.fillMaxSize() else modifier)
    {
        // The keyboard inset is excluded, so this padding covers system bars and cutouts but does
        // not grow when the keyboard opens.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.exclude(WindowInsets.ime))
        ) {
            // In a Box, later children draw on top, so the chat is drawn first and the scrim and
            // drawers cover it.
            ChatScreen(
                cursorConnectionViewModel = cursorConnectionViewModel,
                requestFocusOnLaunch = chatFocusState.value && !drawerOpen,
                onOpenHomeSidebar = {
                    QuanemexNavHost_openHome(
                        view,
                        keyboardController,
                        focusManager,
                        homeOffsetState,
                        homeOffsetAnimatable,
                        coroutineScope,
                        showMenu,
                        showChangeTokenSheet,
                        showResetPinDialog,
                        settingsOffsetState,
                        showNewChatConfirm,
                        homeMaxOffset,
                        springSpec,
                        settingsOffsetAnimatable,
                        showSavedToast,
                        showImportResultBanner,
                        showExportPicker,
                        showMemoryImportPicker,
                        settingsMaxOffset
                    )
                },
                onOpenSettingsSidebar = {
                    QuanemexNavHost_openSettings(
                        view,
                        keyboardController,
                        focusManager,
                        settingsOffsetState,
                        settingsOffsetAnimatable,
                        coroutineScope,
                        showSavedToast,
                        showImportResultBanner,
                        showExportPicker,
                        homeOffsetState,
                        showMemoryImportPicker,
                        settingsMaxOffset,
                        springSpec,
                        homeOffsetAnimatable,
                        showMenu,
                        showChangeTokenSheet,
                        showResetPinDialog,
                        showNewChatConfirm,
                        homeMaxOffset
                    )
                }
            )
        }
        // Scrim: fades in as either drawer moves towards its open position.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Alpha is 1 minus the drawer's distance from its open position as a share of
                    // the max offset, and the larger of the two drawers wins. Home at -0.48 with
                    // max 0.96 gives 1 - 0.5 = 0.5; a drawer at its max gives 0. The clamp stops
                    // an offset beyond the max from giving a negative alpha.
                    alpha = max(
                        1f - abs(QuanemexNavHost_homeOffset(homeOffsetAnimatable, homeOffsetState) / homeMaxOffset),
                        1f - abs(QuanemexNavHost_settingsOffset(settingsOffsetAnimatable, settingsOffsetState) / settingsMaxOffset)
                    ).coerceIn(0f, 1f)
                }
                .clickable {
                    // Tapping the scrim closes both drawers with the same call the home sidebar
                    // uses.
                    QuanemexNavHost_closeDrawers(
                        homeOffsetAnimatable,
                        coroutineScope,
                        showMenu,
                        showChangeTokenSheet,
                        showResetPinDialog,
                        homeOffsetState,
                        showNewChatConfirm,
                        homeMaxOffset,
                        springSpec,
                        settingsOffsetAnimatable,
                        showSavedToast,
                        showImportResultBanner,
                        showExportPicker,
                        settingsOffsetState,
                        showMemoryImportPicker,
                        settingsMaxOffset,
                        keyboardController,
                        focusManager,
                        view
                    )
                }
        )
        // The home drawer slides by its offset. While it is closed it is transparent and its
        // semantics are cleared, so accessibility services skip it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationX = QuanemexNavHost_homeOffset(homeOffsetAnimatable, homeOffsetState)
                    // This switches at once on the open flag rather than following the offset.
                    alpha = if (homeOpenState.value) 1f else 0f
                }
                .then(if (homeOpenState.value) Modifier else Modifier.clearAndSetSemantics { })
                // Swallows taps so they don't reach the screen underneath.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                )
        ) {
            // Keyed by the home route, so HomeScreen keeps its saved state through recomposition
            // and configuration changes while this host stays alive.
            saveableStateHolder.SaveableStateProvider(Screen.Home.route) {
                HomeScreen(
                    viewModel = homeViewModel,
                    cursorConnectionViewModel = cursorConnectionViewModel,
                    onCloseSidebar = {
                        QuanemexNavHost_closeDrawers(
                            homeOffsetAnimatable,
                            coroutineScope,
                            showMenu,
                            showChangeTokenSheet,
                            showResetPinDialog,
                            homeOffsetState,
                            showNewChatConfirm,
                            homeMaxOffset,
                            springSpec,
                            settingsOffsetAnimatable,
                            showSavedToast,
                            showImportResultBanner,
                            showExportPicker,
                            settingsOffsetState,
                            showMemoryImportPicker,
                            settingsMaxOffset,
                            keyboardController,
                            focusManager,
                            view
                        )
                    }
                )
            }
        }
        // This mirrors the home drawer on the opposite side, driven by the settings offset and
        // open flag.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationX = QuanemexNavHost_settingsOffset(settingsOffsetAnimatable, settingsOffsetState)
                    alpha = if (settingsOpenState.value) 1f else 0f
                }
                .then(if (settingsOpenState.value) Modifier else Modifier.clearAndSetSemantics { })
                // Swallows taps so they don't reach the screen underneath.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                )
        )
    }
}
