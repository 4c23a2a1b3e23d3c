package com.belmevo.app.ui.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belmevo.app.ui.computerfocus.ComputerFocusHintHost
import com.belmevo.app.ui.computerfocus.ComputerFocusHintViewModel
import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.home.HomeViewModel
import com.belmevo.app.ui.membership.MembershipArrivalHost
import com.belmevo.app.ui.rating.AppRatingPromptSheet
import com.belmevo.app.ui.rating.AppRatingPromptViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.theme.QuanemexDimens
import kotlinx.coroutines.launch

// Hosts the chat pane with a start-side drawer and an end-side panel over it, the
// computer focus hint, and the membership and rating sheets.
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
@Composable
fun QuanemexNavHost(
  homeViewModel: HomeViewModel,
  cursorViewModel: CursorConnectionViewModel,
  pushNavigationViewModel: PushNavigationViewModel,
  focusHintViewModel: ComputerFocusHintViewModel,
  ratingViewModel: AppRatingPromptViewModel,
  suppressOverlays: Boolean,
  onOpenComputers: () -> Unit,
) {
  val drawerDensity = LocalDensity.current
  val hostView = LocalView.current
  val keyboardController = LocalSoftwareKeyboardController.current
  val focusManager = LocalFocusManager.current
  val scope = rememberCoroutineScope()
  val selectedTab = remember { mutableIntStateOf(0) }
  val saveableStateHolder = rememberSaveableStateHolder()
  val pendingPushPayload by pushNavigationViewModel.pendingPayload.collectAsStateWithLifecycle()
  var membershipArrivalDismissed by remember { mutableStateOf(false) }
  var pendingFocusSwitch by remember { mutableStateOf<String?>(null) }

  val drawerWidth = QuanemexDimens.drawerWidth
  val drawerWidthPx = with(drawerDensity) { drawerWidth.toPx() }
  val settleSpec = remember { spring<Float>() }

  // Offsets run from 0 (closed) to the panel width (fully open).
  val drawerOffset = remember { Animatable(0f) }
  val sheetOffset = remember { Animatable(0f) }
  var drawerOpen by remember { mutableStateOf(false) }
  var drawerDragging by remember { mutableStateOf(false) }
  var sheetOpen by remember { mutableStateOf(false) }
  var sheetDragging by remember { mutableStateOf(false) }
  // Shadows are drawn only while the panel is neither dragged nor animating.
  val drawerSettled by remember { derivedStateOf { !drawerDragging && !drawerOffset.isRunning } }
  val sheetSettled by remember { derivedStateOf { !sheetDragging && !sheetOffset.isRunning } }
  // Built from the open flags, not the offsets. A panel still being dragged open shows no scrim
  // and does not hide the hint.
  val panelVisible = drawerOpen || sheetOpen

  val hintQueue by focusHintViewModel.queue.collectAsStateWithLifecycle()
  val confirmCandidate by focusHintViewModel.confirmCandidate.collectAsStateWithLifecycle()
  val currentSession by homeViewModel.session.collectAsStateWithLifecycle()
  val sourceDeviceId by pushNavigationViewModel.sourceDeviceId.collectAsStateWithLifecycle()
  val ratingVisible by ratingViewModel.showPrompt.collectAsStateWithLifecycle()
  val isSignedIn = currentSession.account != null

  // Clears view focus and Compose focus as well as hiding the keyboard, so a focused field can't
  // reopen it.
  fun hideKeyboard() {
    hostView.clearFocus()
    focusManager.clearFocus()
    keyboardController?.hide()
  }

  fun closePanels() {
    hideKeyboard()
    drawerOpen = false
    sheetOpen = false
    // Separate coroutines let both panels animate closed at the same time.
    scope.launch { drawerOffset.animateTo(0f, animationSpec = settleSpec) }
    scope.launch { sheetOffset.animateTo(0f, animationSpec = settleSpec) }
  }

  // Releases a drag: a panel dragged past half its width opens, otherwise it closes.
  fun settlePanels() {
    drawerDragging = false
    sheetDragging = false
    // With a 300px width, an offset of 160px passes the 150px threshold and opens the drawer.
    val openDrawer = drawerOffset.value > drawerWidthPx / 2f
    // Only one panel ends up open. If both are past half, the drawer wins and the sheet closes.
    val openSheet = !openDrawer && sheetOffset.value > drawerWidthPx / 2f
    drawerOpen = openDrawer
    sheetOpen = openSheet
    scope.launch { drawerOffset.animateTo(if (openDrawer) drawerWidthPx else 0f, animationSpec = settleSpec) }
    scope.launch { sheetOffset.animateTo(if (openSheet) drawerWidthPx else 0f, animationSpec = settleSpec) }
  }

  Box(
    modifier =
      Modifier.fillMaxSize().pointerInput(drawerWidthPx) {
        detectHorizontalDragGestures(
          onDragStart = { hideKeyboard() },
          onDragEnd = { settlePanels() },
          onDragCancel = { settlePanels() },
        ) { change, dragAmount ->
          change.consume()
          // snapTo suspends, so each drag step runs in its own coroutine on the host scope.
          scope.launch {
            // A leftward drag with the drawer closed pulls the end panel; anything else moves the drawer.
            if (sheetOffset.value > 0f || (!drawerDragging && dragAmount < 0f && drawerOffset.value == 0f)) {
              sheetDragging = true
              // The end panel opens leftward, so the drag is subtracted: a -30px move adds 30px of
              // sheet offset. Both offsets are clamped to the panel width.
              sheetOffset.snapTo((sheetOffset.value - dragAmount).coerceIn(0f, drawerWidthPx))
            } else {
              drawerDragging = true
              drawerOffset.snapTo((drawerOffset.value + dragAmount).coerceIn(0f, drawerWidthPx))
            }
          }
        }
      },
  ) {
    saveableStateHolder.SaveableStateProvider(Screen.Chat.route) {
      ChatRoute(
        cursorViewModel = cursorViewModel,
        isSignedIn = isSignedIn,
        panelVisible = panelVisible,
        onClosePanels = { closePanels() },
      )
    }

    // Scrim over the chat while a panel is open; tapping it closes the panels.
    if (panelVisible) {
      Box(
        modifier =
          Modifier
            .fillMaxSize()
            .graphicsLayer {
              // Guards against dividing by zero when the width is zero.
              val drawerProgress = if (drawerWidthPx > 0f) drawerOffset.value / drawerWidthPx else 0f
              val sheetProgress = if (drawerWidthPx > 0f) sheetOffset.value / drawerWidthPx else 0f
              // This layer alpha scales the 0.16 black, so the scrim is darkest at 0.16 when a
              // panel is fully open.
              alpha = maxOf(drawerProgress, sheetProgress).coerceIn(0f, 1f)
            }.background(Color.Black.copy(alpha = 0.16f))
            .clickable { closePanels() },
      )
    }

    if (drawerDragging || drawerOpen) {
      Box(
        modifier =
          Modifier
            .align(Alignment.CenterStart)
            .graphicsLayer {
              // At offset 0 the drawer sits one full width off the start edge. At the panel width
              // it rests at 0.
              translationX = drawerOffset.value - drawerWidthPx
            }.then(
              if (drawerOpen) {
                Modifier
              } else {
                // A panel that is only being dragged is hidden from accessibility until it settles
                // open.
                Modifier.clearAndSetSemantics {}
              },
            ).fillMaxHeight()
            .width(drawerWidth)
            .shadow(
              elevation = if (drawerSettled) 24.dp else 0.dp,
              shape = RoundedCornerShape(26.dp),
            ).clip(RoundedCornerShape(26.dp))
            .background(QuanemexColors.background)
            .windowInsetsPadding(
              WindowInsets.safeDrawing.exclude(WindowInsets.ime),
            ).clickable(enabled = false, onClick = {}),
      ) {
        CompositionLocalProvider(
          LocalDrawerSettled provides drawerSettled,
          LocalDrawerVisible provides drawerOpen,
          LocalDensity provides drawerDensity,
        ) {
          // The drawer box leaves composition when closed. The holder keyed by route keeps its
          // saved state for the next opening.
          saveableStateHolder.SaveableStateProvider(Screen.Home.route) {
            HomeDrawerContent(
              homeViewModel = homeViewModel,
              cursorViewModel = cursorViewModel,
              onClose = { closePanels() },
            )
          }
        }
      }
    }

    if (sheetDragging || sheetOpen) {
      Box(
        modifier =
          Modifier
            .align(Alignment.CenterEnd)
            .graphicsLayer {
              // The mirror of the drawer: at offset 0 the panel is pushed one width past the end
              // edge.
              translationX = drawerWidthPx - sheetOffset.value
            }.then(
              if (sheetOpen) {
                Modifier
              } else {
                Modifier.clearAndSetSemantics {}
              },
            ).fillMaxHeight()
            .width(drawerWidth)
            .shadow(
              elevation = if (sheetSettled) 24.dp else 0.dp,
              shape = RoundedCornerShape(26.dp),
            ).clip(RoundedCornerShape(26.dp))
            .background(QuanemexColors.background)
            .windowInsetsPadding(
              WindowInsets.safeDrawing.exclude(WindowInsets.ime),
            ).clickable(enabled = false, onClick = {}),
      ) {
        CompositionLocalProvider(
          LocalDrawerSettled provides sheetSettled,
          LocalDrawerVisible provides sheetOpen,
          LocalDensity provides drawerDensity,
        ) {
          // Same holder and reasoning as the drawer, under its own route key.
          saveableStateHolder.SaveableStateProvider(Screen.Computers.route) {
            ComputersDrawerContent(
              pushNavigationViewModel = pushNavigationViewModel,
              selectedTabState = selectedTab,
              onOpenComputers = onOpenComputers,
              onClose = { closePanels() },
            )
          }
        }
      }
    }

    // A hint with a target shows only for the current owner and source device.
    val target = hintQueue.current?.target
    // A hint with no target skips the owner and device check.
    val hintMatchesSession =
      target == null ||
        (focusHintViewModel.matchesOwner(currentSession.account) && target.sourceDeviceId == sourceDeviceId)
    if (isSignedIn && !panelVisible && hintMatchesSession) {
      // Keyed on account and source device so the hint host drops its state when either changes.
      key(currentSession.account, sourceDeviceId) {
        ComputerFocusHintHost(
          queue = hintQueue,
          confirmCandidate = confirmCandidate,
          onDismiss = remember(focusHintViewModel) { focusHintViewModel::dismiss },
          onOpenConfirm = remember(focusHintViewModel) { focusHintViewModel::openConfirm },
          onConfirmSwitch = { targetDeviceId ->
            focusHintViewModel.confirmSwitch(targetDeviceId)
            pendingFocusSwitch = targetDeviceId
            closePanels()
          },
          onViewDetails = remember(focusHintViewModel) { focusHintViewModel::viewDetails },
          onDismissConfirm = remember(focusHintViewModel) { focusHintViewModel::dismissConfirm },
          modifier =
            Modifier
              .statusBarsPadding()
              .padding(top = QuanemexDimens.headerHeight + 6.dp),
        )
      }
    }

    // Background arrival is held back while another overlay, a panel or a pending push payload is
    // on screen.
    MembershipArrivalHost(
      entitlementReady = isSignedIn,
      backgroundAllowed =
        isSignedIn && !suppressOverlays && !panelVisible && !ratingVisible && pendingPushPayload == null,
      onDismissedChange = { membershipArrivalDismissed = it },
    )

    if (ratingVisible) {
      // Remembered method references keep the callback identity stable across recompositions.
      AppRatingPromptSheet(onDismissed = remember(ratingViewModel) { ratingViewModel::dismissRatingPrompt })
    }
  }
}
