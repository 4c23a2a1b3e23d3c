/*
 * Compose screens for when the agent's work computer cannot be used, plus a helper that picks an
 * error message for conversation loads. AgentWorkDeviceRequired shows the computer picker when no
 * computer is selected, and otherwise shows an "unavailable" notice with settings and retry
 * actions. The picker reads the login-device list, its loading and error flags, and the work
 * selection from SettingsViewModel. It reloads that list whenever the selected account changes,
 * and tapping a row calls chooseWorkComputer. Every string is chosen between Chinese and English
 * through L10n.isZh.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.collectAsState
import com.belmevo.app.ui.components.AgentComputerMenu
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.onboarding.ComputerConnectionGuide
import com.belmevo.app.ui.settings.ControlDevicePolicy
import com.belmevo.app.ui.settings.SettingsViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun AgentWorkDeviceRequired(computerSelected: Boolean, onSettings: () -> Unit, onRetry: () -> Unit, modifier: Modifier = Modifier) {
  // With no computer selected, the picker replaces the notice, and onSettings is not used in this
  // branch.
  if (!computerSelected) { AgentComputerSelection(onRetry, modifier); return }
  Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Text(
        if (L10n.isZh) "暂时无法连接工作电脑上的服务" else "The service on your work computer is unavailable",
        color = QuanemexColors.textSecondary, textAlign = TextAlign.Center,
      )
      TextButton(onSettings) { Text(if (L10n.isZh) "选择另一台电脑" else "Choose another computer") }
      TextButton(onRetry) { Text(if (L10n.isZh) "重试" else "Retry") }
    }
  }
}

@Composable
fun AgentComputerSelection(
  onRetry: () -> Unit,
  modifier: Modifier = Modifier,
  settingsViewModel: SettingsViewModel = hiltViewModel(),
) {
  val devices by settingsViewModel.loginDevices.collectAsState()
  val loading by settingsViewModel.loginDevicesLoading.collectAsState()
  val error by settingsViewModel.loginDevicesError.collectAsState()
  // This flag separates "never loaded yet" from "loaded and empty", so the empty-state text below
  // can choose between a loading message and a no-computer message.
  val loadedOnce by settingsViewModel.loginDevicesHasSuccessfulLoad.collectAsState()
  val workSelection by settingsViewModel.workSelection.collectAsState()
  var showGuide by remember { mutableStateOf(false) }

  // Keyed on the account, so the list loads on first composition and again after each account
  // switch, but not on every recomposition.
  LaunchedEffect(workSelection.account) { settingsViewModel.loadLoginDevices() }
  // Only non-revoked work computers are kept. Lowercasing makes the sort ignore case: "alpha" and
  // "Beta" sort as alpha, Beta, whereas a raw sort would put Beta first because uppercase letters
  // have lower code points.
  val computers = ControlDevicePolicy.visibleDevices(devices)
    .filter { it.isWorkComputer() && it.revokedAt == null }
    .sortedBy { ControlDevicePolicy.computerDisplayName(it.deviceName).lowercase() }

  Column(
    modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      if (L10n.isZh) "选择工作电脑" else "Choose a work computer",
      color = QuanemexColors.textPrimary,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
    )
    // When a load error exists it is shown as plain text above the list.
    error?.let { Text(it, color = QuanemexColors.textSecondary) }
    // The empty-state line appears only without an error, so the two messages never stack. It
    // reads as loading until one load has succeeded, and also while a reload runs, then falls back
    // to L10n.noLoginComputer.
    if (computers.isEmpty() && error == null) {
      Text(
        if (!loadedOnce || loading) (if (L10n.isZh) "正在读取电脑…" else "Loading computers…") else L10n.noLoginComputer,
        color = QuanemexColors.textSecondary,
      )
    }
    // A blank display name falls back to the first 8 characters of deviceId, so every row has some
    // label.
    computers.forEach { device ->
      val label = ControlDevicePolicy.computerDisplayName(device.deviceName).ifBlank { device.deviceId.take(8) }
      // Clipping comes before background and clickable, so both the fill and the touch ripple take
      // the rounded shape. The padding after clickable lies inside the tap area.
      Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(QuanemexColors.surface)
          .clickable { settingsViewModel.chooseWorkComputer(device.deviceId) }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Icon(LucideIcons.Monitor, null, tint = QuanemexColors.textSecondary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
          Text(label, color = QuanemexColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
          // Offline computers are still listed and can still be chosen; only the status text
          // differs.
          Text(
            if (device.online) L10n.online else if (L10n.isZh) "离线" else "Offline",
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
          )
        }
        Text(if (L10n.isZh) "选用" else "Use", color = QuanemexColors.accent)
      }
    }
    TextButton({ showGuide = true }) { Text(if (L10n.isZh) "安装和连接电脑 Agent" else "Install and connect computer Agent") }
    // Retry triggers a fresh device load and also tells the caller to retry. It is disabled while
    // a load is in progress.
    TextButton(onClick = { settingsViewModel.loadLoginDevices(); onRetry() }, enabled = !loading) { Text(if (L10n.isZh) "重试" else "Retry") }
  }
  // The guide is drawn outside the scrolling column, and its dismiss callback clears the flag that
  // shows it.
  if (showGuide) ComputerConnectionGuide({ showGuide = false })
}

@Composable
fun AgentNotLinked(
  engine: String,
  computer: String?,
  onConnect: () -> Unit,
  onRefresh: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
    verticalArrangement = Arrangement.Top,
  ) {
    AgentComputerMenu()
    Column(
      modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 48.dp, end = 16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Icon(LucideIcons.Monitor, null, modifier = Modifier.size(32.dp), tint = QuanemexColors.textTertiary)
    Text(
      L10n.agentNotLinkedTitle,
      color = QuanemexColors.textPrimary,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
    )
    // A null computer name is replaced by L10n.agentThisComputer in the body text.
    Text(
      L10n.agentNotLinkedBody(engine, computer ?: L10n.agentThisComputer),
      color = QuanemexColors.textSecondary,
      fontSize = 14.sp,
      textAlign = TextAlign.Center,
    )
    // A Text styled as a pill button. The circle clip comes before the accent background so the
    // fill is rounded, and the inner padding comes after clickable so the whole pill responds to
    // taps.
    Text(
      L10n.agentConnectAction,
      color = Color.White,
      fontSize = 15.sp,
      modifier =
        Modifier.padding(top = 4.dp)
          .clip(CircleShape)
          .background(QuanemexColors.accent)
          .clickable(onClick = onConnect)
          .padding(horizontal = 28.dp, vertical = 10.dp),
    )
    TextButton(onClick = onRefresh) { Text(if (L10n.isZh) "重试" else "Retry") }
  }
  }
}

/**
 * Returns a message that mentions the work computer when bridgeChanged is true, and a generic load
 * failure otherwise, each in the current language.
 */
fun workLoadError(bridgeChanged: Boolean): String = when {
  bridgeChanged -> {
    if (L10n.isZh) {
      "暂时无法读取这台电脑的会话，请重试"
    } else {
      "Conversations on this work computer are unavailable. Try again."
    }
  }
  else -> {
    if (L10n.isZh) {
      "暂时无法读取会话，请重试"
    } else {
      "Could not load conversations. Try again."
    }
  }
}
