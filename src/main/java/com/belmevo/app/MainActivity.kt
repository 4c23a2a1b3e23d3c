/*
 * Hosts the whole UI in one composable tree, whose branch is chosen from the stored onboarding
 * flags, the sign-in state and local splash and setup flags. handleIntent sorts incoming intents:
 * an OAuth callback goes into the oauthCallback state for a composition effect to finish, other
 * data goes to the connected-apps store, and a push route goes to the activity-scoped
 * PushNavigationViewModel. Injected stores are read as flows collected into Compose state, so any
 * change recomposes MainContent. The two-factor, kicked and update overlays are drawn after the
 * main branch, so they sit above it.
 */
package com.belmevo.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belmevo.app.ble.BleManager
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.AppVersionChecker
import com.belmevo.app.data.remote.NativeOAuthPolicy
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.harness.HarnessCanaryEntryImpl
import com.belmevo.app.ring.RingManager
import com.belmevo.app.service.NotificationPromptManager
import com.belmevo.app.service.PushNotificationService
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.components.AgentPresenceStore
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore
import com.belmevo.app.ui.login.LoginFormViewModel
import com.belmevo.app.ui.login.LoginScreen
import com.belmevo.app.ui.login.MfaSignInChallenge
import com.belmevo.app.ui.login.SetPasswordPrompt
import com.belmevo.app.ui.media.MediaLinkHost
import com.belmevo.app.ui.navigation.ForceUpdateOverlay
import com.belmevo.app.ui.navigation.KickedOverlay
import com.belmevo.app.ui.navigation.PushNavigationViewModel
import com.belmevo.app.ui.navigation.QuanemexNavHost
import com.belmevo.app.ui.onboarding.OnboardingGuideAgent
import com.belmevo.app.ui.onboarding.OnboardingGuideScreen
import com.belmevo.app.ui.onboarding.OnboardingPostLoginFlow
import com.belmevo.app.ui.splash.QuanemexSplashScreen
import com.belmevo.app.ui.theme.QuanemexTheme
import com.belmevo.app.util.L10n
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The app's one screen: the splash, then the intro guide (first run) or the sign-in, the
 * post-login setup, then the navigation host, with the two-factor, kicked and force-update
 * overlays above. OAuth callbacks and push deep links arrive through [onCreate] and [onNewIntent].
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var agentPresence: AgentPresenceStore
    /**
     * This is not private because helpers that hold the activity, such as
     * ClearOnboardingPostLoginPending, write through it.
     */
    @Inject lateinit var prefs: PreferencesManager
    @Inject lateinit var cloudApi: QuanemexCloudAPI
    @Inject lateinit var bleManager: BleManager
    @Inject lateinit var ringManager: RingManager
    @Inject lateinit var appVersionChecker: AppVersionChecker
    @Inject lateinit var subscriptions: SubscriptionRepository
    @Inject lateinit var accounts: AccountSubscriptionStore
    @Inject lateinit var notificationPrompts: NotificationPromptManager
    @Inject lateinit var connectedApps: ConnectedAppsStore
    @Inject lateinit var supabaseAuth: SupabaseAuth

    /** The OAuth sign-in callback that reached the app, held until the chat view model takes it. */
    val oauthCallback = mutableStateOf<Uri?>(null)

    /**
     * It is scoped to the activity, so a route stored before the UI is composed, or across a
     * configuration change, is kept.
     */
    private val pushNavigationViewModel: PushNavigationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The saved language and text size apply before the first frame is drawn.
        runBlocking {
            // runBlocking holds the main thread until both first values are read, and the launches
            // below start only after that.
            applyAppLanguage(prefs.language.first().orEmpty())
            applyChatTextScale(prefs.textScale.first().orEmpty())
        }
        // A recreated activity already handled its intent.
        if (savedInstanceState == null) handleIntent(intent)
        // Both observers run in lifecycleScope and are cancelled when the activity is destroyed.
        lifecycleScope.launch { observeSubscriptionAccount(this@MainActivity) }
        lifecycleScope.launch { observeConnectedAppsBrowserLaunch(this@MainActivity) }
        setContent {
            QuanemexTheme {
                MediaLinkHost(cloudApi) { MainContent() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent means later reads of intent see this one rather than the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    // An OAuth callback waits for the chat view model; a push route waits for the navigation host.
    private fun handleIntent(intent: Intent?) {
        val data = intent?.data
        // An OAuth callback stops here, so it never reaches the connected-apps store or the push
        // routing below.
        if (data != null && NativeOAuthPolicy.isCallback(data.toString())) {
            oauthCallback.value = data
            return
        }
        // A connected app's authorization callback; the store ignores anything else.
        data?.let { connectedApps.completeCallback(it.toString()) }
        val route = intent?.getStringExtra(PushNotificationService.EXTRA_DEEP_LINK_ROUTE)
            ?: data?.takeIf { it.scheme == "quanemex" && it.host == "push" }?.lastPathSegment
        // A route that the harness consumes is not forwarded to the navigation view model.
        if (route != null && !HarnessCanaryEntryImpl.consumePushRoute(route)) {
            pushNavigationViewModel.pendingPayload.value = route
        }
    }

    @Composable
    private fun MainContent() {
        val lifecycleOwner = LocalLifecycleOwner.current
        // Both view models come from the activity's store, so they outlive recompositions and
        // configuration changes.
        val chat: ChatViewModel = viewModel()
        val loginForm: LoginFormViewModel = viewModel()
        // The flag is saveable, so a recreated activity does not replay the splash.
        var splashDone by rememberSaveable { mutableStateOf(false) }
        // Null until the stored flag has been read.
        val onboardingDone by remember { prefs.onboardingDone.map { it == true } }.collectAsState(initial = null)
        val postLoginPending by remember { prefs.onboardingPostLoginPending.map { it == true } }
            .collectAsState(initial = false)
        // The wrapper is a plain Flow, so the initial value is read from isLoggedInFlow.value.
        // remember keeps a single wrapper, so collection does not restart on each recomposition.
        val loggedIn = remember { BooleanMapFlow(supabaseAuth.isLoggedInFlow) }
            .collectAsState(initial = supabaseAuth.isLoggedInFlow.value)
        val isLoggedIn by loggedIn
        val lang by L10n.languageFlow.collectAsState()
        // A non-null value in update, kickedReason or mfaCandidate shows its overlay below.
        val update by appVersionChecker.overlay.collectAsState()
        val kickedReason by chat.wsManager.kickedReason.collectAsState()
        val mfaCandidate by supabaseAuth.mfaSignIn.collectAsState()
        val oauthPending by supabaseAuth.oauthPending.collectAsState()
        val oauthExchanging by supabaseAuth.oauthExchanging.collectAsState()
        val oauthError by supabaseAuth.oauthError.collectAsState()
        val signOutNotice by supabaseAuth.signOutNotice.collectAsState()
        // Keyed on the stored flags, so cleared preferences (a deleted account's) let the
        // intro guide and the post-login setup run again.
        var guideDone by remember(onboardingDone) { mutableStateOf(false) }
        // This is not keyed, so the chosen agent survives the resets of guideDone.
        var guideAgent by remember { mutableStateOf<OnboardingGuideAgent?>(null) }
        // The post-login flow sets this, and it resets to false whenever the stored pending flag
        // changes, for example when that flag is cleared.
        var postLoginFinished by remember(postLoginPending) { mutableStateOf(false) }
        // These are remembered per chat instance, so the callbacks handed to screens keep the same
        // identity across recompositions.
        val login = remember(chat) { LoginRef(chat) }
        val completeMfa = remember(chat) { CompleteMfaSignInRef1(chat) }
        val adoptRecovery = remember(chat) { AdoptRecoverySignInRef1(chat) }
        val completeAddedMfa = remember(chat) { CompleteMfaSignInRef2(chat) }
        val adoptAddedRecovery = remember(chat) { AdoptRecoverySignInRef2(chat) }

        // The check asks as the signed-in account: a run that starts signed out checks at the sign-in.
        LaunchedEffect(isLoggedIn, block = VersionCheckEffect(this))
        // Keyed on Unit, it starts once when MainContent enters composition and is never
        // restarted.
        LaunchedEffect(Unit, block = SubscriptionRefreshEffect(lifecycleOwner, this))
        // It restarts on every language change and cancels any run still in progress.
        LaunchedEffect(lang, block = LanguageSaveEffect(this, lang))
        // It receives the State itself rather than its value, so it can read the latest sign-in
        // state while it runs.
        LaunchedEffect(isLoggedIn, block = LoginFormResetEffect(loginForm, loggedIn))
        // Reading oauthCallback.value here subscribes this composable to it, and each new Uri
        // restarts the effect.
        LaunchedEffect(oauthCallback.value) { completeOAuthCallback(this@MainActivity, chat) }
        // It enters composition only after the guide reports that it finished, and it reruns if
        // guideAgent changes while guideDone stays true.
        if (guideDone) LaunchedEffect(guideAgent, block = OnboardingAgentSaveEffect(this, guideAgent))
        // A signed-in user never needs the intro guide.
        if (isLoggedIn && onboardingDone == false) LaunchedEffect(Unit, block = OnboardingDoneEffect(this))
        // Once the flag is stored as false, postLoginPending changes, which resets
        // postLoginFinished and removes this effect. The when below then falls through to the
        // navigation host.
        if (postLoginFinished) LaunchedEffect(Unit) { ClearOnboardingPostLoginPending(this@MainActivity)() }
        // Coming back from the browser without a callback abandons a pending OAuth sign-in.
        DisposableEffect(lifecycleOwner) {
            // This is set on ON_STOP and cleared after each ON_RESUME, so only a resume that
            // follows a stop counts as having left the app.
            var leftApp = false
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) leftApp = true
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Example: after a stop, with a sign-in pending and no callback set, the
                    // policy gets leftApp true and callback false, along with the exchanging flag.
                    // If it answers true, the sign-in is cancelled.
                    if (NativeOAuthPolicy.abandonsOnReturn(
                            supabaseAuth.oauthPending.value, leftApp, oauthCallback.value != null,
                            supabaseAuth.oauthExchanging.value,
                        )
                    ) supabaseAuth.cancelOAuth()
                    leftApp = false
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // This is returned as the effect result, so the observer is removed when
            // lifecycleOwner changes or MainContent leaves composition.
            LifecycleObserverDisposer(lifecycleOwner, observer)
        }

        Box(Modifier.fillMaxSize()) {
            // The branches are tried in order. Once the splash is done and the flags are loaded, a
            // signed-in user with onboardingDone false skips the guide and goes to post-login
            // setup or the navigation host.
            when {
                !splashDone -> QuanemexSplashScreen(onFinished = { splashDone = true })
                // The stored flags are still loading.
                onboardingDone == null -> Unit
                // The guide only records its result here, and the screen stays on it until the
                // stored onboardingDone turns true.
                !isLoggedIn && onboardingDone == false -> OnboardingGuideScreen(onFinished = { agent ->
                    guideAgent = agent
                    guideDone = true
                })
                !isLoggedIn -> LoginScreen(
                    notice = signOutNotice,
                    onLogin = login::invoke,
                    onSignUp = remember(chat) { ChatSignUpReference(chat) },
                    onSendOtp = remember(chat) { SendEmailOtpReference(chat) },
                    onVerifyOtp = remember(chat) { VerifyEmailOtpReference(chat) },
                    onOAuth = remember { BeginOAuthReference(supabaseAuth) },
                    oauthPending = oauthPending,
                    oauthError = oauthError,
                    onCancelOAuth = remember { CancelOAuthReference(supabaseAuth) },
                    onExpireOAuth = remember { ExpireOAuthReference(supabaseAuth) },
                    oauthExchanging = oauthExchanging,
                    form = loginForm,
                )
                // This shows while the stored flag is set and the flow has not yet reported
                // finished in this composition.
                postLoginPending && !postLoginFinished -> OnboardingPostLoginFlow(onFinished = { postLoginFinished = true })
                else -> {
                    QuanemexNavHost(cursorConnectionViewModel = viewModel(), onLargeTextChanged = {})
                    // Accounts made with a code or Google/Apple are asked once to set a password.
                    SetPasswordPrompt()
                }
            }
            // The two-factor challenge of a sign-in: from the sign-in screen, or from an account
            // added while signed in.
            mfaCandidate?.let { candidate ->
                BlockingOverlay {
                    // The two branches sit in separate composition slots, so a sign-in change
                    // while a challenge is shown recreates the challenge with fresh state. Both
                    // pairs call the same view model methods.
                    if (isLoggedIn) {
                        MfaSignInChallenge(
                            candidate = candidate,
                            api = cloudApi,
                            onSubmitCode = completeAddedMfa::invoke,
                            onRecovered = adoptAddedRecovery::invoke,
                            onCancel = supabaseAuth::cancelMfaSignIn,
                        )
                    } else {
                        MfaSignInChallenge(
                            candidate = candidate,
                            api = cloudApi,
                            onSubmitCode = completeMfa::invoke,
                            onRecovered = adoptRecovery::invoke,
                            onCancel = supabaseAuth::cancelMfaSignIn,
                        )
                    }
                }
            }
            // This is drawn after the challenge, so a kick covers it, and the update overlay is
            // drawn last on top of everything. The appeal's Result is reduced to a success flag.
            kickedReason?.let { reason ->
                KickedOverlay(
                    reason = reason,
                    onReLogin = chat::logout,
                    onAppeal = { done -> chat.submitAppeal { done(it.isSuccess) } },
                )
            }
            // The overlay can be dismissed only when the update is not required. Dismissing passes
            // latestVersion to the checker, and a missing prompt falls back to the localized
            // default.
            update?.let { overlay ->
                ForceUpdateOverlay(
                    storeUrl = overlay.storeUrl,
                    prompt = overlay.prompt ?: L10n.forceUpdateFallbackPrompt,
                    canDismiss = !overlay.required,
                    onDismiss = { appVersionChecker.dismissRecommended(overlay.latestVersion) },
                )
            }
        }
    }
}

// Full-screen layer that consumes clicks so nothing underneath can be touched.
@Composable
private fun BlockingOverlay(
    content: @Composable () -> Unit,
) {
    // indication null means no ripple is drawn, and the remembered source stays the same across
    // recompositions.
    val noRipple = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = noRipple,
                indication = null,
            ) { },
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is laid out from the top-start corner of the full-screen layer.
        content()
    }
}
