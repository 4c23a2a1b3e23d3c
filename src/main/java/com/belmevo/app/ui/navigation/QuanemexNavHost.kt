/*
 * Runs the signed-in screen: a chat surface with a home drawer that slides in from the start edge
 * and a settings drawer that slides in from the end edge, plus the dialogs and sheets layered
 * above them. Each drawer's position comes from an Animatable offset and a nullable drag offset,
 * where the drag offset wins while set. Flags record whether the drawer is open, mounted and
 * entered, and a handle holds its running animation job. settleHome and settleSettings are the
 * shared path for moving a drawer: they cancel the old job, snap to where the drawer is drawn, and
 * spring to open or hidden. openHome, openSettings and closeDrawers combine them with dismissing
 * the keyboard, and QuanemexNavHost owns the state, routes push payloads and decides when overlays
 * may appear.
 */
package com.belmevo.app.ui.navigation

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.ui.chat.ChatKeyboardOwner
import com.belmevo.app.ui.chat.ChatScreen
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.chat.hideConversationIme
import com.belmevo.app.ui.computerfocus.ComputerFocusHintHost
import com.belmevo.app.ui.computerfocus.ComputerFocusHintViewModel
import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.home.HomeScreen
import com.belmevo.app.ui.home.HomeViewModel
import com.belmevo.app.ui.membership.MembershipArrivalHost
import com.belmevo.app.ui.rating.AppRatingPromptSheet
import com.belmevo.app.ui.rating.AppRatingPromptViewModel
import com.belmevo.app.ui.remote.MobilePrivacyHost
import com.belmevo.app.ui.remote.RemoteHostListScreen
import com.belmevo.app.ui.share.ShareDeliveryHost
import com.belmevo.app.ui.settings.SettingsScreen
import com.belmevo.app.ui.theme.QuanemexDimens
import com.belmevo.app.util.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

// Keeps the resumed flag in sync with the owner's lifecycle while the effect is active.
internal fun DisposableEffectScope.lifecycleEffect(
    owner: LifecycleOwner,
    resumed: MutableState<Boolean>,
): DisposableEffectResult {
    // Only three events change the flag: ON_RESUME sets it, and ON_PAUSE or ON_STOP clear it.
    // Every other event, such as ON_START or ON_CREATE, leaves the last value in place.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) resumed.value = true
        // Pause and stop both clear the flag, so a screen covered by a dialog-style activity
        // counts as not resumed, just as a backgrounded one does.
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) resumed.value = false
    }
    // An observer added to an androidx lifecycle receives the events that bring it up to the
    // owner's current state, so an owner that is already resumed sets the flag to true straight
    // away.
    owner.lifecycle.addObserver(observer)
    // The effect's dispose step is the returned object, built from this owner and observer.
    return LifecycleObserverDisposable(owner, observer)
}

// A drag in progress takes precedence over the animated offset.
private fun homeOffset(
    homeTx: Animatable<Float, AnimationVector1D>,
    homeDragOffset: MutableState<Float?>,
): Float = homeDragOffset.value ?: homeTx.value

/**
 * Uses the same rule as homeOffset for the end-edge drawer. While settingsDragOffset is non-null,
 * the finger position is drawn and the spring's value is ignored.
 */
private fun settingsOffset(
    settingsTx: Animatable<Float, AnimationVector1D>,
    settingsDragOffset: MutableState<Float?>,
): Float = settingsDragOffset.value ?: settingsTx.value

// True once home is open and resting at its final position.
internal fun homeSettled(
    homeTx: Animatable<Float, AnimationVector1D>,
    homeOpen: MutableState<Boolean>,
    homeDragOffset: MutableState<Float?>,
): Boolean =
    homeOpen.value && homeDragOffset.value == null && !homeTx.isRunning && abs(homeTx.value) < 1f

// True once settings is open and resting at its final position.
internal fun settingsSettled(
    settingsTx: Animatable<Float, AnimationVector1D>,
    settingsOpen: MutableState<Boolean>,
    settingsDragOffset: MutableState<Float?>,
): Boolean =
    settingsOpen.value && settingsDragOffset.value == null && !settingsTx.isRunning && abs(settingsTx.value) < 1f

// Waits two frames so freshly mounted content has been measured and laid out.
private suspend fun awaitFirstLayout() {
    // Each call suspends until the next frame callback. Two calls therefore span at least one
    // whole frame after the frame in which the drawer was first composed.
    withFrameNanos { }
    withFrameNanos { }
}

/**
 * Moves the home drawer to open (offset 0) or closed (homeHidden), starting from wherever it is
 * drawn now. The open flag changes at once, but the mounted flag is cleared only after a closing
 * spring finishes. The two-frame wait runs only on an open that finds homeEntered false; this
 * function sets homeEntered on every open and never clears it.
 */
internal fun settleHome(
    homeTx: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    homeDragOffset: MutableState<Float?>,
    homeEntered: MutableState<Boolean>,
    homeAnimJob: MutableState<Job?>,
    homeOpen: MutableState<Boolean>,
    homeMounted: MutableState<Boolean>,
    homeHidden: Float,
    springSpec: SpringSpec<Float>,
    open: Boolean,
) {
    // Read before the coroutine clears the drag, so a release mid-gesture starts from the finger.
    // For example, drag -300 with homeTx at -1100 gives from = -300, and the spring starts there
    // with no jump.
    val from = homeDragOffset.value ?: homeTx.value
    val runEntryLayout = open && !homeEntered.value
    // Cancels the previous animation so two springs never drive homeTx at once. It also stops a
    // cancelled closing job from reaching its unmount step.
    homeAnimJob.value?.cancel()
    // Set synchronously, before any frame, so drawerOpen, the drawer's semantics and the haptic
    // checks in openHome see the new state at once.
    homeOpen.value = open
    if (open) {
        // Mounting before the animation starts lets HomeScreen compose while the drawer is still
        // off screen, so it slides in with content.
        homeMounted.value = true
        homeEntered.value = true
    }
    homeAnimJob.value = scope.launch {
        // The snap must come before the drag is cleared. Otherwise one frame could show homeTx's
        // stale value between the two writes.
        homeTx.snapTo(from)
        homeDragOffset.value = null
        // Runs only on a first entry, so a freshly composed drawer is measured before it starts to
        // move.
        if (runEntryLayout) awaitFirstLayout()
        homeTx.animateTo(if (open) 0f else homeHidden, springSpec)
        // Reached only when animateTo finishes normally. If the drawer is reopened mid-close,
        // cancellation ends the job here and the drawer stays mounted.
        if (!open) homeMounted.value = false
    }
}

/**
 * Same steps as settleHome for the settings drawer, which hides on the positive side at
 * settingsHidden and unmounts only after a finished closing spring.
 */
internal fun settleSettings(
    settingsTx: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    settingsDragOffset: MutableState<Float?>,
    settingsEntered: MutableState<Boolean>,
    settingsAnimJob: MutableState<Job?>,
    settingsOpen: MutableState<Boolean>,
    settingsMounted: MutableState<Boolean>,
    settingsHidden: Float,
    springSpec: SpringSpec<Float>,
    open: Boolean,
) {
    // Drag first, then the animated value, captured before the job clears the drag, as in
    // settleHome.
    val from = settingsDragOffset.value ?: settingsTx.value
    val runEntryLayout = open && !settingsEntered.value
    settingsAnimJob.value?.cancel()
    settingsOpen.value = open
    if (open) {
        settingsMounted.value = true
        settingsEntered.value = true
    }
    settingsAnimJob.value = scope.launch {
        settingsTx.snapTo(from)
        settingsDragOffset.value = null
        if (runEntryLayout) awaitFirstLayout()
        settingsTx.animateTo(if (open) 0f else settingsHidden, springSpec)
        if (!open) settingsMounted.value = false
    }
}

/** Settles both drawers closed and dismisses the chat keyboard. */
fun closeDrawers(
    homeOffset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    homeDrag: MutableState<Float?>,
    homeAnimating: MutableState<Boolean>,
    homeAnimJob: MutableState<Job?>,
    homeOpen: MutableState<Boolean>,
    homeVisible: MutableState<Boolean>,
    homeWidth: Float,
    settings: SpringSpec<Float>,
    settingsOffset: Animatable<Float, AnimationVector1D>,
    settingsDrag: MutableState<Float?>,
    settingsAnimating: MutableState<Boolean>,
    settingsAnimJob: MutableState<Job?>,
    settingsOpen: MutableState<Boolean>,
    settingsVisible: MutableState<Boolean>,
    settingsWidth: Float,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    view: View,
) {
    // The parameter names here differ from settleHome's: homeAnimating fills homeEntered,
    // homeVisible fills homeMounted, homeWidth fills homeHidden, and settings is the spring spec.
    // The call sites in QuanemexNavHost pass the matching state in that order.
    settleHome(homeOffset, scope, homeDrag, homeAnimating, homeAnimJob, homeOpen, homeVisible, homeWidth, settings, false)
    settleSettings(settingsOffset, scope, settingsDrag, settingsAnimating, settingsAnimJob, settingsOpen, settingsVisible, settingsWidth, settings, false)
    // The keyboard is dismissed after both close animations are launched. Since those run in
    // coroutines, all three happen in the same frame.
    dismissChatKeyboard(controller, focusManager, view)
}

/**
 * Dismissing takes three steps. A null controller skips hide(). Clearing focus stops a focused
 * text field from bringing the keyboard back, and hideConversationIme is then given the view.
 */
fun dismissChatKeyboard(
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    view: View,
) {
    // The safe call means a host with no keyboard controller still clears focus and runs
    // hideConversationIme.
    controller?.hide()
    focusManager.clearFocus()
    hideConversationIme(view)
}

private fun openHome(
    view: View,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    homeOpen: MutableState<Boolean>,
    settingsOffset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    settingsDrag: MutableState<Float?>,
    settingsAnimating: MutableState<Boolean>,
    settingsAnimJob: MutableState<Job?>,
    settingsOpen: MutableState<Boolean>,
    settingsVisible: MutableState<Boolean>,
    settingsWidth: Float,
    settings: SpringSpec<Float>,
    homeOffset: Animatable<Float, AnimationVector1D>,
    homeDrag: MutableState<Float?>,
    homeAnimating: MutableState<Boolean>,
    homeAnimJob: MutableState<Job?>,
    homeVisible: MutableState<Boolean>,
    homeWidth: Float,
) {
    // Marks a drawer open synchronously. The DisposableEffect in QuanemexNavHost would only do so
    // after the next recomposition sees drawerOpen change.
    ChatKeyboardOwner.shared.setDrawerOpen(true)
    dismissChatKeyboard(controller, focusManager, view)
    // Only give haptic feedback when the drawer was not already open.
    if (!homeOpen.value) Haptics.light(view)
    // Closes settings before opening home, so only home ends up open. The haptic check above must
    // run before settleHome, which sets homeOpen to true.
    settleSettings(settingsOffset, scope, settingsDrag, settingsAnimating, settingsAnimJob, settingsOpen, settingsVisible, settingsWidth, settings, false)
    settleHome(homeOffset, scope, homeDrag, homeAnimating, homeAnimJob, homeOpen, homeVisible, homeWidth, settings, true)
}

/**
 * Mirror of openHome: it closes home, opens settings, and checks settingsOpen for the haptic
 * before settleSettings sets it.
 */
private fun openSettings(
    view: View,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    settingsOpen: MutableState<Boolean>,
    homeOffset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    homeDrag: MutableState<Float?>,
    homeAnimating: MutableState<Boolean>,
    homeAnimJob: MutableState<Job?>,
    homeOpen: MutableState<Boolean>,
    homeVisible: MutableState<Boolean>,
    homeWidth: Float,
    settings: SpringSpec<Float>,
    settingsOffset: Animatable<Float, AnimationVector1D>,
    settingsDrag: MutableState<Float?>,
    settingsAnimating: MutableState<Boolean>,
    settingsAnimJob: MutableState<Job?>,
    settingsVisible: MutableState<Boolean>,
    settingsWidth: Float,
) {
    // Set before the keyboard is dismissed, for the same reason as in openHome.
    ChatKeyboardOwner.shared.setDrawerOpen(true)
    dismissChatKeyboard(controller, focusManager, view)
    // Only give haptic feedback when the drawer was not already open.
    if (!settingsOpen.value) Haptics.light(view)
    settleHome(homeOffset, scope, homeDrag, homeAnimating, homeAnimJob, homeOpen, homeVisible, homeWidth, settings, false)
    settleSettings(settingsOffset, scope, settingsDrag, settingsAnimating, settingsAnimJob, settingsOpen, settingsVisible, settingsWidth, settings, true)
}

/**
 * org.json's optString returns an empty string for a missing key, so a result with no title shows
 * an empty title.
 */
@Composable
fun ErrorTitle(result: JSONObject) {
    Text(result.optString("title"))
}

/**
 * org.json's optString returns the text "null" when the key holds a JSON null, which is why that
 * literal is treated like a blank detail.
 */
@Composable
fun ErrorBody(result: JSONObject) {
    // A blank or literal "null" detail falls back to the body text.
    val detail = result.optString("detail").takeUnless { it.isBlank() || it == "null" }
    // The scroll lets a long detail or body stay readable inside the dialog's limited height.
    Text(detail ?: result.optString("body"), modifier = Modifier.verticalScroll(rememberScrollState()))
}

/**
 * Used as the confirm button of the push result dialog, with a fixed "OK" label.
 */
@Composable
fun DismissButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("OK") }
}

/**
 * The signed-in surface: the chat in the centre, the home drawer from the start edge and the
 * settings drawer from the end edge, with the push, computer focus, membership and rating
 * overlays above them.
 */
@Composable
fun QuanemexNavHost(
    cursorConnectionViewModel: CursorConnectionViewModel,
    onLargeTextChanged: (Boolean) -> Unit,
    openSettingsSignal: Int = 0,
    widgetQuickActionSignal: Int = 0,
    modifier: Modifier = Modifier
) {
    // These locals are read once per composition and captured by the drawer helpers below.
    val view = LocalView.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so these survive
    // recomposition and are shared with any screen that asks for the same type there.
    val homeViewModel: HomeViewModel = viewModel()
    val chatViewModel: ChatViewModel = viewModel()
    val pushNavigationViewModel: PushNavigationViewModel = viewModel()
    val focusHintViewModel: ComputerFocusHintViewModel = viewModel()
    val ratingViewModel: AppRatingPromptViewModel = viewModel()
    val remoteHostsOpen = remember { mutableStateOf(false) }
    // One holder serves both drawers, with keys from Screen.Home.route and Screen.Settings.route.
    // Each drawer's saved state therefore outlives its unmounting.
    val saveableStateHolder = rememberSaveableStateHolder()
    // A closed drawer rests one screen width plus the padding off its own edge.
    val widthPx = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    // Example: a 400 dp width at density 2.75 gives 1100 px, so home hides at -(1100 + padding)
    // and settings at +(1100 + padding).
    val homeHidden = -(widthPx + DrawerMotion.OFFSCREEN_PADDING)
    val settingsHidden = widthPx + DrawerMotion.OFFSCREEN_PADDING
    // The Animatable keeps only the first hidden value. After a width change it moves to the new
    // offset only on the next settle call.
    val homeTx = remember { Animatable(homeHidden) }
    val settingsTx = remember { Animatable(settingsHidden) }
    // Null means no gesture is in progress, so the animated offset is drawn.
    val homeDrag = remember { mutableStateOf<Float?>(null) }
    val settingsDrag = remember { mutableStateOf<Float?>(null) }
    // Set on a drawer's first open, and passed to the drag handler as well as the settle calls.
    val homeEntered = remember { mutableStateOf(false) }
    val settingsEntered = remember { mutableStateOf(false) }
    // Holds the latest settle job, so the next settle can cancel it.
    val homeAnimJob = remember { mutableStateOf<Job?>(null) }
    val settingsAnimJob = remember { mutableStateOf<Job?>(null) }
    // While false, the drawer's content is not composed at all.
    val homeMounted = remember { mutableStateOf(false) }
    val settingsMounted = remember { mutableStateOf(false) }
    // These two are handed only to the drag gesture handler here.
    val settingsCanPop = remember { mutableStateOf(false) }
    val settingsPopRequest = remember { mutableIntStateOf(0) }
    // Set when a push routes to "subscription" or "login_devices". SettingsScreen receives it as
    // its initial scroll target and clears it.
    val settingsScrollTarget = remember { mutableStateOf<String?>(null) }
    val settingsReconnectVisible = remember { mutableStateOf(false) }
    val albumEntryCount = remember { mutableIntStateOf(0) }
    // Driven by lifecycleEffect. It gates chat focus, focus hints, membership and rating prompts.
    val resumed = remember { mutableStateOf(false) }
    val notificationOpenFailed = remember { mutableStateOf(false) }
    val focusOpenFailed = remember { mutableStateOf(false) }
    var membershipShowing by remember { mutableStateOf(false) }
    // Animations launched here are cancelled when the host leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // A damping ratio below 1 gives a slight overshoot, and the low stiffness makes the slide
    // slow.
    val springSpec = spring<Float>(
        dampingRatio = 0.82f,
        stiffness = Spring.StiffnessLow
    )
    val homeOpenState = remember { mutableStateOf(false) }
    val settingsOpenState = remember { mutableStateOf(false) }
    val chatFocusState = remember { mutableStateOf(false) }
    // Derived on every recomposition from the two open flags, so it changes the moment a settle
    // call flips either one.
    val drawerOpen = homeOpenState.value || settingsOpenState.value
    // pendingPayload is collected here and cleared with compareAndSet below.
    val pendingPayload by pushNavigationViewModel.pendingPayload.collectAsState()
    val resultDetail by pushNavigationViewModel.resultDetail.collectAsState()
    val hintQueue by focusHintViewModel.queue.collectAsState()
    val hintConfirm by focusHintViewModel.confirm.collectAsState()
    val ratingVisible by ratingViewModel.present.collectAsState()
    val onboardingSheet by homeViewModel.pendingOnboardingSheet.collectAsState()

    // Local helpers that pass the current state in the parameter order openHome, openSettings and
    // closeDrawers declare.
    fun openHomeDrawer() = openHome(
        view, keyboardController, focusManager, homeOpenState, settingsTx, coroutineScope, settingsDrag,
        settingsEntered, settingsAnimJob, settingsOpenState, settingsMounted, settingsHidden, springSpec,
        homeTx, homeDrag, homeEntered, homeAnimJob, homeMounted, homeHidden,
    )
    fun openSettingsDrawer() = openSettings(
        view, keyboardController, focusManager, settingsOpenState, homeTx, coroutineScope, homeDrag,
        homeEntered, homeAnimJob, homeOpenState, homeMounted, homeHidden, springSpec,
        settingsTx, settingsDrag, settingsEntered, settingsAnimJob, settingsMounted, settingsHidden,
    )
    fun closeBothDrawers() = closeDrawers(
        homeTx, coroutineScope, homeDrag, homeEntered, homeAnimJob, homeOpenState, homeMounted, homeHidden,
        springSpec, settingsTx, settingsDrag, settingsEntered, settingsAnimJob, settingsOpenState,
        settingsMounted, settingsHidden, keyboardController, focusManager, view,
    )

    // Keyed on the owner, so a new lifecycle owner disposes the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycleOwner) { lifecycleEffect(lifecycleOwner, resumed) }
    // The chat keyboard stays released while a drawer is open, and once the host leaves.
    DisposableEffect(drawerOpen) {
        // Re-keyed on drawerOpen, so each flip disposes the previous effect and reports the new
        // value.
        ChatKeyboardOwner.shared.setDrawerOpen(drawerOpen)
        DrawerOpenDisposable()
    }
    // Re-runs on each change of resumed, so foreground and background are each reported once per
    // transition.
    LaunchedEffect(resumed.value) {
        // The chat takes the focus each time the host comes to the foreground.
        chatFocusState.value = resumed.value
        if (resumed.value) focusHintViewModel.onForeground() else focusHintViewModel.onBackground()
    }
    // The agent picked in the intro guide takes effect at launch; its sheet shows in the home drawer.
    LaunchedEffect(Unit) { homeViewModel.consumeOnboardingPending { closeBothDrawers() } }
    // Keyed on the sheet value, so the drawer opens once per new non-null sheet and not again on
    // recomposition.
    LaunchedEffect(onboardingSheet) { if (onboardingSheet != null) openHomeDrawer() }
    // Zero is the default and does nothing. Each new non-zero value, such as 1 then 2, opens
    // settings once, while repeating the same value does not re-trigger.
    LaunchedEffect(openSettingsSignal) {
        if (openSettingsSignal != 0) openSettingsDrawer()
    }
    // A push that opened the app: an event is resolved first, then its result, system page or
    // conversation is shown.
    LaunchedEffect(pendingPayload) {
        // A null payload means nothing is pending and the effect ends.
        val payload = pendingPayload ?: return@LaunchedEffect
        // Payloads prefixed with "event:" are turned into a route by the view model, and any other
        // payload is used as the route as-is.
        val route = if (payload.startsWith("event:")) pushNavigationViewModel.resolveEvent(payload) else payload
        when (route) {
            "notification_result" -> closeBothDrawers()
            "subscription", "login_devices" -> {
                // The scroll target is set before settings opens, so the screen composes with the
                // target already in place.
                settingsScrollTarget.value = route
                openSettingsDrawer()
            }
            else -> {
                // An unparseable route yields null, which shows the notification failure dialog.
                val target = PushSessionPolicy.parse(route)
                val opened = when {
                    target == null -> false
                    // Cloud and relay conversations live on the cloud paper, not on a computer.
                    target.source in setOf("fastclaw", "relay", "hermes") ->
                        pushNavigationViewModel.owns(target).also { if (it) pushNavigationViewModel.selectCloudPaper() }
                    else -> pushNavigationViewModel.open(target)
                }
                // Success closes both drawers so the conversation is visible, while failure shows
                // a dialog instead.
                if (opened) closeBothDrawers() else notificationOpenFailed.value = true
            }
        }
        // Clears only if the flow still holds this payload, so one that arrived meanwhile is kept.
        // If the effect is cancelled by a new payload, this line is skipped and the new run
        // handles it.
        pushNavigationViewModel.pendingPayload.compareAndSet(payload, null)
    }
    // Quiet: nothing else asks for the user's attention, so a sheet may present itself.
    val quiet = resumed.value && !drawerOpen && pendingPayload == null && resultDetail == null &&
        !notificationOpenFailed.value && hintQueue.current == null
    // The key and the argument are the same value. consider is therefore called with true when the
    // screen becomes quiet and with false when it stops.
    LaunchedEffect(quiet && !membershipShowing) { ratingViewModel.consider(quiet && !membershipShowing) }

    // The privacy panel of a Mac opens from its badge in the headers of the content below.
    MobilePrivacyHost(model = viewModel(), foreground = resumed.value, onLogin = chatViewModel::logout) {
        // A caller's modifier is used as given, and fillMaxSize is added only for the default
        // Modifier.
        Box(
            modifier = (if (modifier == Modifier) Modifier.fillMaxSize() else modifier)
                .pointerInput(widthPx) {
                    // pointerInput is keyed on widthPx, so gesture handling restarts with the
                    // current hidden offsets. awaitEachGesture handles one gesture per loop.
                    awaitEachGesture {
                        homeSettingsDrag(
                            homeTx, settingsTx, homeHidden, settingsHidden, view, settingsMounted, settingsCanPop,
                            homeMounted, homeAnimJob, homeDrag, homeEntered, settingsAnimJob, settingsDrag,
                            settingsEntered, keyboardController, focusManager, widthPx, settingsPopRequest,
                            homeOpenState, coroutineScope, springSpec, settingsOpenState,
                        )
                    }
                }
        ) {
            // The keyboard's inset is excluded here, so the keyboard adds no padding at this
            // level.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing.exclude(WindowInsets.ime))
            ) {
                // Focus is requested only when the host has been resumed and no drawer is open.
                ChatScreen(
                    cursorConnectionViewModel = cursorConnectionViewModel,
                    requestFocusOnLaunch = chatFocusState.value && !drawerOpen,
                    onOpenHomeSidebar = { openHomeDrawer() },
                    onOpenSettingsSidebar = { openSettingsDrawer() }
                )
            }
            // The scrim exists only while a drawer is mounted. Example: a home offset of -550 with
            // a hidden offset of -1100 gives alpha 0.5, settings at its hidden offset gives 0, and
            // the larger value 0.5 scales the black SCRIM_OPACITY layer.
            if (homeMounted.value || settingsMounted.value) {
                // Scrim: fades in as either drawer moves towards its open position.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Alpha is 1 minus the drawer's distance from its open position as a share
                            // of its hidden offset, and the larger of the two drawers wins. The clamp
                            // stops an offset beyond the hidden one from giving a negative alpha.
                            alpha = max(
                                1f - abs(homeOffset(homeTx, homeDrag) / homeHidden),
                                1f - abs(settingsOffset(settingsTx, settingsDrag) / settingsHidden)
                            ).coerceIn(0f, 1f)
                        }
                        .background(Color.Black.copy(alpha = DrawerMotion.SCRIM_OPACITY))
                        // Tapping the scrim closes both drawers with the same call the sidebars use.
                        .clickable { closeBothDrawers() }
                )
            }
            // The home drawer slides by its offset; a closed one rests off screen. While it is not open
            // its semantics are cleared, so accessibility services skip it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationX = homeOffset(homeTx, homeDrag) }
                    .then(if (homeOpenState.value) Modifier else Modifier.clearAndSetSemantics { })
                    // Swallows taps so they don't reach the screen underneath.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
            ) {
                // Drawer content can read whether the drawer is open and whether it has come to
                // rest, for example to delay work until the slide ends.
                CompositionLocalProvider(
                    LocalDrawerSettled provides homeSettled(homeTx, homeOpenState, homeDrag),
                    LocalDrawerVisible provides homeOpenState.value,
                ) {
                    // Composed only while mounted, so each opening reads the usage afresh; keyed by the
                    // home route, so HomeScreen keeps its saved state between openings.
                    if (homeMounted.value) saveableStateHolder.SaveableStateProvider(Screen.Home.route) {
                        // Opening remote control closes the drawers first, then shows the host
                        // list overlay.
                        HomeScreen(
                            viewModel = homeViewModel,
                            cursorConnectionViewModel = cursorConnectionViewModel,
                            onCloseSidebar = { closeBothDrawers() },
                            onOpenRemoteControl = { closeBothDrawers(); remoteHostsOpen.value = true },
                        )
                    }
                }
            }
            // The settings drawer mirrors the home one, using its own offset, open flag and
            // tap-swallowing layer.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationX = settingsOffset(settingsTx, settingsDrag) }
                    .then(if (settingsOpenState.value) Modifier else Modifier.clearAndSetSemantics { })
                    // Swallows taps so they don't reach the screen underneath.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
            ) {
                CompositionLocalProvider(
                    LocalDrawerSettled provides settingsSettled(settingsTx, settingsOpenState, settingsDrag),
                    LocalDrawerVisible provides settingsOpenState.value,
                ) {
                    // Content is composed only while mounted, so it leaves composition after a
                    // close finishes. Its saved state stays with the holder.
                    if (settingsMounted.value) SettingsRouteContent(
                        stateHolder = saveableStateHolder,
                        onBack = { closeBothDrawers() },
                        onReconnect = { chatViewModel.wsManager.reconnectNow() },
                        pushNavigationViewModel = pushNavigationViewModel,
                        settingsScrollTarget = settingsScrollTarget,
                        settingsReconnectVisible = settingsReconnectVisible,
                        albumEntryCount = albumEntryCount,
                    )
                }
            }
            // Hints leave composition while a drawer is open, and they return when both drawers
            // close.
            if (!drawerOpen) {
                ComputerFocusHintHost(
                    queue = hintQueue,
                    confirm = hintConfirm,
                    onConfirm = focusHintViewModel::beginConfirm,
                    onCancel = focusHintViewModel::cancelConfirm,
                    onSwitch = { id ->
                        focusHintViewModel.startSwitch(id)?.let { target ->
                            coroutineScope.launch {
                                // Runs only when startSwitch returns a target. It receives all the
                                // drawer state along with the flag that shows the focus failure
                                // dialog.
                                finishPushSwitch(
                                    pushNavigationViewModel, target, focusHintViewModel, id, homeTx, coroutineScope,
                                    homeDrag, homeEntered, homeAnimJob, homeOpenState, homeMounted, homeHidden,
                                    springSpec, settingsTx, settingsDrag, settingsEntered, settingsAnimJob,
                                    settingsOpenState, settingsMounted, settingsHidden, keyboardController,
                                    focusManager, view, focusOpenFailed,
                                )
                            }
                        }
                    },
                    onDismiss = { focusHintViewModel.advance(it, dismissedByUser = true) },
                    onExpire = { focusHintViewModel.advance(it) },
                    cardModifier = Modifier
                        .statusBarsPadding()
                        .padding(top = QuanemexDimens.headerHeight + 6.dp),
                )
            }
            // Membership arrival is held back while another overlay, a drawer or a push is on screen.
            MembershipArrivalHost(
                foreground = resumed.value,
                quiet = quiet && !ratingVisible,
                onPresentationChanged = { membershipShowing = it },
            )
            // remember keeps one function reference per view model, so the sheet is not handed a
            // new lambda on each recomposition.
            if (ratingVisible) {
                AppRatingPromptSheet(onDismissed = remember(ratingViewModel) { ratingViewModel::dismiss })
            }
            // The dialog appears only when a result is pending and the view model reports it owns
            // that result.
            resultDetail?.takeIf { pushNavigationViewModel.ownsResult() }?.let { detail ->
                // The event is marked read once its result is on screen.
                LaunchedEffect(detail) { pushNavigationViewModel.resultPainted(detail.optString("eventId")) }
                // Dismissing outside the dialog and pressing the button both call dismissResult.
                AlertDialog(
                    onDismissRequest = pushNavigationViewModel::dismissResult,
                    title = { ErrorTitle(detail) },
                    text = { ErrorBody(detail) },
                    confirmButton = { DismissButton(pushNavigationViewModel::dismissResult) },
                )
            }
            // Both an outside dismiss and the button clear the flag, which closes the dialog.
            if (notificationOpenFailed.value) {
                AlertDialog(
                    onDismissRequest = { notificationOpenFailed.value = false },
                    text = notificationOpenFailedText,
                    confirmButton = {
                        TextButton(onClick = { notificationOpenFailed.value = false }, content = notificationOpenFailedConfirmLabel)
                    },
                )
            }
            // Same pattern for a failed focus switch, driven by focusOpenFailed.
            if (focusOpenFailed.value) {
                AlertDialog(
                    onDismissRequest = { focusOpenFailed.value = false },
                    text = computerFocusOpenFailedText,
                    confirmButton = {
                        TextButton(onClick = { focusOpenFailed.value = false }, content = computerFocusOpenFailedConfirmLabel)
                    },
                )
            }
            // Composed after the drawers, so the list draws above them. Opening a conversation
            // hides the list and closes both drawers.
            if (remoteHostsOpen.value) {
                RemoteHostListScreen(
                    onDismiss = { remoteHostsOpen.value = false },
                    onOpenConversation = {
                        remoteHostsOpen.value = false
                        closeBothDrawers()
                    },
                )
            }
            // The shared item from another app is routed once the signed-in surface is up.
            ShareDeliveryHost(
                chat = chatViewModel,
                ccViewModel = viewModel(),
                codexViewModel = viewModel(),
                onRouted = { closeBothDrawers() },
            )
        }
    }
}

/**
 * Wraps SettingsScreen in the shared saveable state under the settings route, so its saved state
 * is restored when settings is mounted again.
 */
@Composable
private fun SettingsRouteContent(
    stateHolder: SaveableStateHolder,
    onBack: () -> Unit,
    onReconnect: () -> Unit,
    pushNavigationViewModel: PushNavigationViewModel,
    settingsScrollTarget: MutableState<String?>,
    settingsReconnectVisible: MutableState<Boolean>,
    albumEntryCount: MutableIntState,
) {
    // The key must stay fixed. A different key would give settings fresh saved state each time it
    // mounts.
    stateHolder.SaveableStateProvider(Screen.Settings.route) {
        // Read inside the provider, so a change of target recomposes this content with the new
        // value.
        val scrollTarget = settingsScrollTarget.value
        // The pending scroll target is only applied once, then cleared.
        val clearScrollTarget = remember {
            { settingsScrollTarget.value = null }
        }
        // A system page opened from a push marks its event read once it is painted. The suspend
        // lambda is rebuilt only when the view model instance changes.
        val systemPagePainted = remember<suspend (String) -> Unit>(pushNavigationViewModel) {
            { page -> pushNavigationViewModel.reportSystemPagePainted(page) }
        }
        // Remembered once, so SettingsScreen always gets the same callback instance.
        val reconnectVisibleChanged = remember {
            { visible: Boolean -> settingsReconnectVisible.value = visible }
        }
        // albumEntryCount is passed as its current int, so each change recomposes SettingsScreen
        // with the new count.
        SettingsScreen(
            onBack = onBack,
            onReconnect = onReconnect,
            initialScrollTarget = scrollTarget,
            onInitialScrollConsumed = clearScrollTarget,
            onSystemPagePainted = systemPagePainted,
            onReconnectVisibleChanged = reconnectVisibleChanged,
            albumEntryCount = albumEntryCount.intValue,
        )
    }
}
