package com.belmevo.app.ui.settings

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.cron.CronScreen
import com.belmevo.app.ui.openclaw.OpenClawManagementScreen
import com.belmevo.app.ui.skills.SkillsScreen
import com.belmevo.app.ui.login.LoginFormViewModel
import com.belmevo.app.ui.login.LoginScreen
import com.belmevo.app.ui.navigation.LocalDrawerVisible
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import kotlinx.coroutines.flow.first

/**
 * The settings drawer. Sub-pages replace the list while open. [initialScrollTarget] is a system page
 * a push asked for: "subscription" scrolls to the subscription panel, "login_devices" opens the
 * account page at its signed-in devices, and a `security:` route opens the security alert.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onReconnect: () -> Unit,
    initialScrollTarget: String?,
    onInitialScrollConsumed: () -> Unit,
    onSystemPagePainted: suspend (String) -> Unit,
    onReconnectVisibleChanged: (Boolean) -> Unit,
    albumEntryCount: Int,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    L10n.languageFlow.collectAsState()
    val context = LocalContext.current
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    var securityRoute by rememberSaveable { mutableStateOf<String?>(null) }
    var loginDevicesTarget by rememberSaveable { mutableStateOf(false) }
    val scroll = rememberScrollState()
    var subscriptionY by remember { mutableIntStateOf(-1) }

    // The target is taken over at once (the host clears it) and worked off from here, so clearing
    // it does not cancel the scroll or the painted report.
    var pendingTarget by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(initialScrollTarget) {
        val target = initialScrollTarget ?: return@LaunchedEffect
        pendingTarget = target
        onInitialScrollConsumed()
    }
    LaunchedEffect(pendingTarget) {
        val target = pendingTarget ?: return@LaunchedEffect
        when {
            SecurityEventPolicy.isRoute(target) -> securityRoute = target
            target == "login_devices" -> {
                page = "account"
                loginDevicesTarget = true
            }
            target == "subscription" -> {
                page = null
                val y = snapshotFlow { subscriptionY }.first { it >= 0 }
                scroll.animateScrollTo(y)
                onSystemPagePainted(target)
            }
        }
        pendingTarget = null
    }

    // Sign-in from settings ("Sign in" / "Add account"), through the activity's sign-in owner.
    val activity = LocalActivity.current as? ComponentActivity
    val chatViewModel: ChatViewModel = if (activity != null) hiltViewModel(activity) else hiltViewModel()
    val loginForm: LoginFormViewModel = viewModel(key = "settings-login")
    val showLogin = remember { mutableStateOf(false) }
    val loginOpenedAt = remember { mutableStateOf(0L) }
    val sessionInstalls by chatViewModel.auth.sessionInstalls.collectAsState()
    LaunchedEffect(viewModel) {
        viewModel.loginRequest.collect(loginRequestCollector(chatViewModel, loginForm, loginOpenedAt, showLogin))
    }
    // A session installed after the sheet opened means the sign-in finished.
    LaunchedEffect(sessionInstalls) {
        if (showLogin.value && sessionInstalls != loginOpenedAt.value) showLogin.value = false
    }
    LaunchedEffect(viewModel) { viewModel.restoreToast.collect(toastCollector(context)) }
    val takeoverTimeoutHwId = remember { mutableStateOf("") }
    LaunchedEffect(viewModel) { viewModel.takeoverFailed.collect(TakeoverTimeoutCollector(takeoverTimeoutHwId)) }
    DisposableEffect(viewModel) { viewModel.clearStatusMessageOnDispose() }

    val wsState by viewModel.wsConnectionState.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val reconnectVisible = isLoggedIn && wsState != ConnectionState.CONNECTED
    LaunchedEffect(reconnectVisible) { onReconnectVisibleChanged(reconnectVisible) }

    val closePage = { page = null }
    when (page) {
        "account" -> AccountSection(
            viewModel = viewModel,
            onBack = closePage,
            scrollToLoginDevices = loginDevicesTarget,
            onLoginDevicesPainted = {
                onSystemPagePainted("login_devices")
                loginDevicesTarget = false
            },
            onOpenTwoFactor = { page = "twoFactor" },
            onOpenComputerLink = { page = "computerLink" },
            onOpenSecurityAlert = { securityRoute = SecurityEventPolicy.route(null) },
        )
        "twoFactor" -> TwoFactorScreen(onBack = { page = "account" })
        "computerLink" -> ComputerAccessKillSwitchScreen(viewModel, onBack = { page = "account" })
        "devices" -> DeviceManagementSection(viewModel, onBack = closePage)
        "storage" -> StorageSection(onBack = closePage)
        "dictionary" -> SubPageScaffold(L10n.dictionary, closePage) { DictionaryPage() }
        "voiceHistory" -> SubPageScaffold(L10n.voiceHistory, closePage) { VoiceHistoryPane() }
        "notifications" -> NotificationsSection(onBack = closePage)
        "skills", "cron", "openclaw" -> {
            BackHandler(onBack = closePage)
            when (page) {
                "skills" -> SkillsScreen(onBack = closePage)
                "cron" -> CronScreen(onBack = closePage)
                else -> OpenClawManagementScreen(onBack = closePage)
            }
        }
        "feedback" -> ProblemFeedbackScreen(onBack = closePage)
        "debugLog" -> {
            BackHandler(onBack = closePage)
            DebugLogView(onBack = closePage)
        }
        "about" -> AboutSection(onBack = closePage)
        "privacy" -> SubPageScaffold(L10n.dataPrivacy, closePage, `ComposableSingletons$SettingsScreen`.privacyContent)
        "e2eRecovery" -> {
            val recovery: E2ERecoveryViewModel = hiltViewModel()
            E2ERecoveryScreen(recovery.keyStore, onImported = recovery::recoveryImported, onBack = closePage)
        }
        "e2eSafety" -> E2ESafetyNumberScreen(onBack = closePage)
        "e2eSupport" -> E2ESupportAccessScreen(onBack = closePage)
        else -> SettingsHome(
            viewModel = viewModel,
            scroll = scroll,
            onBack = onBack,
            onReconnect = { viewModel.reconnect(); onReconnect() },
            reconnectVisible = reconnectVisible,
            onOpen = { page = it },
            onSubscriptionPositioned = { subscriptionY = it },
        )
    }

    securityRoute?.let { route ->
        SecurityEventSheet(
            eventId = SecurityEventPolicy.eventId(route),
            onDismiss = { securityRoute = null },
            onEnableTwoFactor = {
                securityRoute = null
                page = "twoFactor"
            },
        )
    }
    if (takeoverTimeoutHwId.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { takeoverTimeoutHwId.value = "" },
            text = { Text(L10n.deviceTakeoverTimeout) },
            confirmButton = { TextButton(onClick = { takeoverTimeoutHwId.value = "" }) { Text(L10n.hwOk) } },
        )
    }
    if (showLogin.value) {
        val oauthPending by chatViewModel.auth.oauthPending.collectAsState()
        val oauthError by chatViewModel.auth.oauthError.collectAsState()
        val oauthExchanging by chatViewModel.auth.oauthExchanging.collectAsState()
        Dialog(onDismissRequest = { showLogin.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = QuanemexColors.background) {
                LoginScreen(
                    onLogin = chatViewModel::login,
                    onSignUp = chatViewModel::signUp,
                    onSendOtp = chatViewModel::sendEmailOtp,
                    onVerifyOtp = chatViewModel::verifyEmailOtp,
                    onOAuth = chatViewModel.auth::beginOAuth,
                    oauthPending = oauthPending,
                    oauthError = oauthError,
                    onCancelOAuth = chatViewModel.auth::cancelOAuth,
                    onExpireOAuth = chatViewModel.auth::expireOAuthIfNeeded,
                    oauthExchanging = oauthExchanging,
                    form = loginForm,
                )
            }
        }
    }
}

@Composable
private fun SettingsHome(
    viewModel: SettingsViewModel,
    scroll: androidx.compose.foundation.ScrollState,
    onBack: () -> Unit,
    onReconnect: () -> Unit,
    reconnectVisible: Boolean,
    onOpen: (String) -> Unit,
    onSubscriptionPositioned: (Int) -> Unit,
) {
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val stats by viewModel.accountStats.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()
    val signingOut by viewModel.signingOut.collectAsState()
    val developerMode by viewModel.developerMode.collectAsState()
    val hasHardware by viewModel.hasHardware.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    var showSwitcher by rememberSaveable { mutableStateOf(false) }
    var confirmClearHistory by remember { mutableStateOf(false) }

    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            viewModel.loadAccountStats()
            viewModel.loadDevices()
            viewModel.refreshPendingUnbinds()
            viewModel.refreshAgentBridgeStatus()
        }
    }

    // The system back key closes the drawer while it shows, as its back arrow does.
    BackHandler(enabled = LocalDrawerVisible.current, onBack = onBack)
    Column(Modifier.fillMaxSize().background(QuanemexColors.background)) {
        DetailHeader(L10n.settings, onBack)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            statusMessage?.let { message ->
                CardDark {
                    SettingsRow(message, trailing = {
                        TextButton(onClick = viewModel::clearStatusMessage, content = `ComposableSingletons$SettingsScreen`.closeText)
                    })
                }
            }
            if (reconnectVisible) {
                CardDark {
                    SettingsRow(L10n.disconnected, L10n.connectionStatus, trailing = {
                        TextButton(onClick = onReconnect) { Text(L10n.reconnect, color = QuanemexColors.accent) }
                    })
                }
            }

            SectionTitle(L10n.account)
            CardDark {
                if (isLoggedIn) {
                    SettingsRow(viewModel.userEmail ?: L10n.notLoggedIn, L10n.currentAccount)
                    RowDivider()
                    SettingsRow(L10n.settingsAccountCloud, viewModel.userEmail ?: L10n.accountCloudSubtitle) { onOpen("account") }
                    RowDivider()
                    SettingsRow(L10n.switchAccount, L10n.addAccount) { showSwitcher = true }
                } else {
                    SettingsRow(L10n.signIn, L10n.notLoggedIn) { viewModel.requestLogin() }
                }
            }
            if (isLoggedIn) UsageStatsMiniCard(stats, onClick = { onOpen("account") })

            if (isLoggedIn) {
                Box(Modifier.onGloballyPositioned { onSubscriptionPositioned(it.positionInParent().y.toInt()) }) {
                    Column {
                        SectionTitle(L10n.subscription)
                        SubscriptionLifecyclePanel(showUsage = true)
                    }
                }
            }

            SectionTitle(L10n.connectionMode)
            AgentBridgesCard(viewModel)
            // The agent's skills; a relay's gateway also has its scheduled tasks and its settings.
            val mode by viewModel.connectionMode.collectAsState()
            CardDark {
                SettingsRow(L10n.tabSkills, "${L10n.skillsTabDevice} · ${L10n.skillsTabCloud}") { onOpen("skills") }
                if (mode == "myopenclaw" || mode == "myhermes") {
                    RowDivider()
                    SettingsRow(L10n.QuickConsole.scheduledTasks) { onOpen("cron") }
                    RowDivider()
                    SettingsRow(if (mode == "myhermes") L10n.modeMyHermes else L10n.modeMyOpenClaw, L10n.ConnectedApps.manage) { onOpen("openclaw") }
                }
            }
            if (isLoggedIn && hasHardware) {
                CardDark { SettingsRow(L10n.deviceMyDevices, L10n.deviceManageSubtitle) { onOpen("devices") } }
            } else {
                CardDark { SettingsRow(L10n.deviceMyDevices, L10n.deviceNoBoundDevices) { onOpen("devices") } }
            }

            SectionTitle(L10n.dictionary)
            CardDark {
                SettingsRow(L10n.dictionary, L10n.dictionarySubtitle) { onOpen("dictionary") }
                RowDivider()
                SettingsRow(L10n.voiceHistory, L10n.voiceHistorySubtitle) { onOpen("voiceHistory") }
                RowDivider()
                SettingsRow(L10n.Settings.storageManagement, L10n.Storage.localDesc) { onOpen("storage") }
            }

            SectionTitle(L10n.moreSettings)
            LanguageCard(viewModel)
            TextScaleSection(viewModel)
            CardDark {
                SettingsRow(L10n.notifications, L10n.notificationsSubtitle) { onOpen("notifications") }
                RowDivider()
                SettingsSwitchRow(L10n.developerMode, L10n.developerModeSubtitle, developerMode == true) {
                    viewModel.setDeveloperMode(it)
                }
                if (developerMode == true) {
                    RowDivider()
                    SettingsRow(L10n.debugLog, L10n.debugLogSubtitle) { onOpen("debugLog") }
                }
            }
            if (isLoggedIn) E2ECard(viewModel, onOpen)

            SectionTitle(L10n.dataPrivacy)
            CardDark(content = `ComposableSingletons$SettingsScreen`.securityInfoContent)
            CardDark {
                SettingsRow(L10n.dataPrivacy, L10n.dataPrivacySubtitle) { onOpen("privacy") }
                RowDivider()
                SettingsRow(L10n.clearChatHistory, L10n.clearChatHistorySubtitle) { confirmClearHistory = true }
                if (isLoggedIn) {
                    RowDivider()
                    SettingsRow(L10n.exportData, L10n.exportDataSubtitle, enabled = !isLoading, onClick = viewModel::exportData)
                }
            }

            SectionTitle(L10n.about)
            CardDark {
                if (isLoggedIn) {
                    SettingsRow(L10n.ProblemFeedback.title, L10n.ProblemFeedback.subtitle) { onOpen("feedback") }
                    RowDivider()
                }
                SettingsRow(L10n.about, L10n.aboutSubtitle) { onOpen("about") }
            }
            if (isLoggedIn) {
                CardDark {
                    SettingsRow(L10n.signOut, L10n.signOutSubtitle, titleColor = QuanemexColors.error, enabled = !signingOut) {
                        viewModel.logout()
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showSwitcher) {
        AccountSwitcherSheet(
            viewModel = viewModel,
            onDismiss = { showSwitcher = false },
            onAddAccount = {
                showSwitcher = false
                viewModel.requestLogin()
            },
        )
    }
    if (confirmClearHistory) {
        AlertDialog(
            onDismissRequest = { confirmClearHistory = false },
            text = { Text(L10n.clearChatHistorySubtitle) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearHistory = false
                    viewModel.clearChatHistory()
                }) { Text(L10n.clearChatHistory, color = QuanemexColors.error) }
            },
            dismissButton = { TextButton(onClick = { confirmClearHistory = false }) { Text(L10n.cancel) } },
        )
    }
}

@Composable
private fun LanguageCard(viewModel: SettingsViewModel) {
    val language by viewModel.language.collectAsState()
    val zh = language == "zh" || (language.isNullOrEmpty() && L10n.isZh())
    CardDark {
        SettingsRow(L10n.languageLabel, trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !zh, onClick = { viewModel.setLanguage("en") }, label = { Text(L10n.Settings.langEn) })
                FilterChip(selected = zh, onClick = { viewModel.setLanguage("zh") }, label = { Text(L10n.Settings.langZh) })
            }
        })
    }
}

/** Agent bridges (Claude Code and Codex), the activated connection modes and their unbinding. */
@Composable
private fun AgentBridgesCard(viewModel: SettingsViewModel) {
    val ccOnline by viewModel.ccBridgeOnline.collectAsState()
    val ccBound by viewModel.ccBridgeBound.collectAsState()
    val codexOnline by viewModel.codexBridgeOnline.collectAsState()
    val codexBound by viewModel.codexBridgeBound.collectAsState()
    val activated by viewModel.activatedModes.collectAsState()
    val pending by viewModel.pendingUnbinds.collectAsState()
    val unbindBusy by viewModel.unbindBusy.collectAsState()
    val unbindError by viewModel.unbindError.collectAsState()
    var unbinding by remember { mutableStateOf<String?>(null) }
    DisposableEffect(viewModel) {
        val owner = Any()
        viewModel.observeCcPresence(owner, true)
        removeCcPresenceObserver(viewModel, owner)
    }
    val status = { online: Boolean? -> if (online == true) L10n.statusOnline else L10n.statusOffline }
    CardDark {
        SettingsRow("Claude Code", status(ccOnline), trailing = {
            Row {
                TextButton(onClick = viewModel::requestClaudeCode) { Text(L10n.ccOpenChat) }
                if (ccBound) TextButton(onClick = { unbinding = "cc" }) { Text(L10n.unbindAction, color = QuanemexColors.error) }
            }
        })
        RowDivider()
        SettingsRow("Codex", status(codexOnline), trailing = {
            Row {
                TextButton(onClick = viewModel::requestCodex) { Text(L10n.ccOpenChat) }
                if (codexBound) TextButton(onClick = { unbinding = "codex" }) { Text(L10n.unbindAction, color = QuanemexColors.error) }
            }
        })
        for (mode in listOf("relay", "hermes", "fastclaw").filter { it in activated }) {
            RowDivider()
            SettingsRow(UnbindManifests.manifest(mode).displayName, trailing = {
                TextButton(onClick = { unbinding = mode }) { Text(L10n.unbindAction, color = QuanemexColors.error) }
            })
        }
        for (entry in pending) {
            RowDivider()
            SettingsRow(
                UnbindManifests.manifest(entry.mode).displayName,
                L10n.unbindGraceBadge(UnbindManifests.badgeDate(entry.purgeAfter)),
            )
        }
        RowDivider()
        SettingsRow(L10n.modeQuanemexAI, trailing = {
            TextButton(onClick = viewModel::exitCodingAgents) { Text(L10n.ccOpenChat) }
        })
    }
    unbinding?.let { mode ->
        UnbindConfirmDialog(
            manifest = UnbindManifests.manifest(mode),
            busy = unbindBusy,
            error = unbindError,
            onConfirm = { viewModel.unbindMode(mode) { unbinding = null } },
            onDismiss = {
                unbinding = null
                viewModel.clearUnbindError()
            },
        )
    }
}

/** End-to-end protection: the on/off switch, recovery code, safety numbers and support access. */
@Composable
private fun E2ECard(viewModel: SettingsViewModel, onOpen: (String) -> Unit) {
    val enabled by viewModel.e2eEnabled.collectAsState()
    val checking by viewModel.e2eBridgeUpgradeChecking.collectAsState()
    val ready by viewModel.e2eBridgeUpgradeReady.collectAsState()
    CardDark {
        SettingsSwitchRow(L10n.e2eTitle, L10n.e2eSubtitle, enabled == true, enabled = !checking) {
            viewModel.setE2eEnabled(it)
        }
        if (enabled == true && !ready) {
            RowDivider()
            SettingsRow(L10n.e2eBridgeUpgradeTitle, L10n.e2eBridgeUpgradeDesc, trailing = {
                if (checking) SmallProgress() else TextButton(
                    onClick = { viewModel.prepareE2eBridgeUpgradeAction() },
                    content = `ComposableSingletons$SettingsScreen`.retryText,
                )
            })
        }
        RowDivider()
        SettingsRow(L10n.e2eRecoveryTitle, L10n.e2eRecoveryDesc) { onOpen("e2eRecovery") }
        RowDivider()
        SettingsRow(L10n.e2eSafetyNumberTitle, L10n.e2eSafetyNumberDesc) { onOpen("e2eSafety") }
        RowDivider()
        SettingsRow(L10n.e2eSupportTitle, L10n.e2eSupportDesc) { onOpen("e2eSupport") }
    }
}

/** Dictionary words; "select from history" swaps in the voice history to pick words from. */
@Composable
private fun ColumnScope.DictionaryPage(viewModel: DictionarySectionViewModel = hiltViewModel()) {
    var selecting by rememberSaveable { mutableStateOf(false) }
    var picked by rememberSaveable { mutableStateOf(listOf<String>()) }
    if (selecting) {
        VoiceHistoryPane(
            isWordSelectionMode = true,
            selectedWords = picked,
            onAddWord = { word -> picked = if (word in picked) picked - word else picked + word },
            onConfirm = {
                viewModel.addMultiple(picked)
                picked = emptyList()
                selecting = false
            },
            onCancel = {
                picked = emptyList()
                selecting = false
            },
        )
    } else {
        DictionaryWordsPane(isWordSelectionMode = false, onEnterSelection = { selecting = true }, viewModel = viewModel)
    }
}
