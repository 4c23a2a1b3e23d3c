package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.WsLogic

/**
 * Compact connection banner.
 *
 * Healthy cloud mode: shows the token usage bar.
 * Healthy local modes: renders nothing.
 * Otherwise: shows the connection chain with a reconnect button and,
 * when there is something to say, a detail line. The background is
 * tinted red when the WebSocket is fully disconnected.
 */
@Composable
fun ConnectionStatusBar(
    currentMode: String,          // "cloud", "myopenclaw", "myhermes"
    connectionState: ConnectionState,
    pluginConnected: Boolean = false,
    isReadOnly: Boolean = false,
    lastError: String? = null,
    /** Reconnect attempt counter, used to decide whether the connecting spinner is painted. */
    reconnectAttempt: Int = 0,
    /** Token usage percentage (0..100). `null` is shown as 0. */
    tokenUsagePercent: Int? = null,
    /** Pre-formatted refresh countdown label; falls back to "5h 0m". */
    tokenRefreshLabel: String? = null,
    onReconnect: () -> Unit = {}
) {
    // Subscribe to the language flow so the banner recomposes when the
    // language setting changes.
    val lang by L10n.languageFlow.collectAsState()

    val isCloud = currentMode == "cloud"
    // Cloud mode is the FastClaw engine, so these two flags are always equal.
    val isFastClaw = isCloud
    // A mode string outside the three known ones is neither cloud nor local, so only the generic
    // detail rules apply to it.
    val isLocal = currentMode == "myopenclaw" || currentMode == "myhermes"
    val isHermes = currentMode == "myhermes"

    // A connected socket alone does not count as healthy; the plugin must also report ready.
    val isHealthyWs = connectionState == ConnectionState.CONNECTED
    // The orange pulse plays while connecting / authenticating /
    // reconnecting, unless WsLogic decides the attempts are stuck.
    val paintsConnectingSpinner = WsLogic.paintsConnectingSpinner(
        connectionState == ConnectionState.CONNECTING ||
            connectionState == ConnectionState.AUTHENTICATING ||
            connectionState == ConnectionState.RECONNECTING,
        reconnectAttempt
    )
    // Healthy = ws connected AND the plugin reports ready, in every mode.
    val isHealthy = if (isCloud) {
        isHealthyWs && pluginConnected
    } else if (isLocal) {
        isHealthyWs && pluginConnected
    } else {
        isHealthyWs && pluginConnected
    }

    // A healthy mode other than cloud renders nothing. That includes a mode string that is neither
    // cloud nor local.
    if (isHealthy && isCloud) {
        TokenUsageBanner(
            percent = tokenUsagePercent ?: 0,
            refreshLabel = tokenRefreshLabel,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
        )
    } else if (isHealthy) {
        // Local modes healthy: the banner stays hidden.
    } else {
        // ── Error / warning path ──────────────────────────────
        val stage1OK = connectionState == ConnectionState.CONNECTED
        val errorForStages = lastError
        // The spinner flag also drives the chain's connecting stage. While it is true, the detail
        // line stays hidden unless the state is DISCONNECTED.
        val stage0Connecting = paintsConnectingSpinner
        // stage1OK reflects only the socket, so it can be true while pluginConnected is false. The
        // chain then shows that partial state.
        BannerContent(
            currentMode = currentMode,
            connectionState = connectionState,
            stage1OK = stage1OK,
            stage1Connecting = stage0Connecting,
            pluginConnected = pluginConnected,
            isReadOnly = isReadOnly,
            isFastClaw = isFastClaw,
            isLocalMode = isLocal,
            isHermes = isHermes,
            lastError = errorForStages,
            onReconnect = onReconnect
        )
    }
}

/**
 * Error / warning banner body: connection chain, reconnect button and an
 * optional detail line.
 */
@Composable
private fun BannerContent(
    currentMode: String,
    connectionState: ConnectionState,
    stage1OK: Boolean,
    stage1Connecting: Boolean,
    pluginConnected: Boolean,
    isReadOnly: Boolean,
    isFastClaw: Boolean,
    isLocalMode: Boolean,
    isHermes: Boolean,
    lastError: String?,
    onReconnect: () -> Unit
) {

    // Only a full DISCONNECTED gets the red tint. Connecting, authenticating and reconnecting keep
    // the neutral tint.
    val bgColor = when {
        connectionState == ConnectionState.DISCONNECTED ->
            QuanemexColors.error.copy(alpha = 0.06f)
        else ->
            QuanemexColors.textTertiary.copy(alpha = 0.08f)
    }

    // Computed before layout so the column adds a detail row only when there is text to show.
    val detail: String? = detailMessage(
        connectionState = connectionState,
        stage1OK = stage1OK,
        stage1Connecting = stage1Connecting,
        pluginConnected = pluginConnected,
        isFastClaw = isFastClaw,
        isLocalMode = isLocalMode,
        isHermes = isHermes,
        lastError = lastError
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor)
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                ConnectionChain(
                    currentMode = currentMode,
                    isConnected = stage1OK,
                    isConnecting = stage1Connecting,
                    pluginConnected = pluginConnected,
                    isReadOnly = isReadOnly
                )
            }
            // The reconnect button is shown in every non-healthy state, including while the
            // spinner is painted.
            TextButton(
                onClick = onReconnect,
                content = { Text(L10n.reconnect, fontSize = 10.sp, color = QuanemexColors.accent) }
            )
        }

        // Long error texts are cut off after two lines.
        if (detail != null) {
            Text(
                text = detail,
                fontSize = 10.sp,
                color = QuanemexColors.textTertiary,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 2
            )
        }
    }
}

/**
 * Detail / explanation line for the banner, or `null` when there is
 * nothing useful to say.
 */
@Composable
private fun detailMessage(
    connectionState: ConnectionState,
    stage1OK: Boolean,
    stage1Connecting: Boolean,
    pluginConnected: Boolean,
    isFastClaw: Boolean,
    isLocalMode: Boolean,
    isHermes: Boolean,
    lastError: String?
): String? = when {
    // Hard disconnect: always show the error or a generic hint.
    connectionState == ConnectionState.DISCONNECTED ->
        lastError ?: L10n.cannotReachServer
    // While the connecting spinner is painted no detail text is shown.
    stage1Connecting ->
        null
    // Error surfaced from a wire/handshake failure.
    lastError != null -> lastError
    // Server reachable but AI backend down — wording depends on the engine.
    stage1OK && isFastClaw ->
        if (!pluginConnected) L10n.connectingToQuanemexAI else null
    stage1OK && !isLocalMode && !isFastClaw ->
        lastError
    // Reached only when the socket is connected, no spinner is painted and lastError is null. Any
    // error text therefore wins over the offline wording.
    stage1OK && isLocalMode && !pluginConnected ->
        if (isHermes) L10n.bridgeOffline else L10n.openClawOffline
    else -> null
}

/**
 * Token usage bar: a track filled to [percent] whose color goes
 * `success → warning → error` at 70 / 90, followed by a monospace
 * countdown label with the percentage.
 */
@Composable
private fun TokenUsageBanner(
    percent: Int,
    refreshLabel: String?,
    modifier: Modifier = Modifier
) {
    // Only the fill width is clamped. The color and the label use the raw value, so 130 gives a
    // full error-colored bar reading "130%", and -5 gives an empty success-colored bar reading
    // "-5%".
    val clamped = percent.coerceIn(0, 100)
    // Thresholds are inclusive: 69 stays success, 70 turns warning and 90 turns error.
    val ringColor = when {
        percent >= 90 -> QuanemexColors.error
        percent >= 70 -> QuanemexColors.warning
        else          -> QuanemexColors.success
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(QuanemexColors.divider)
        ) {
            // Filled portion — solid color, `clamped / 100` of the track's width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(clamped / 100f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(ringColor)
            )
        }

        Spacer(Modifier.width(8.dp))
        // Countdown plus usage percentage, monospace so the digits keep their width.
        Text(
            text = "${refreshLabel ?: "5h 0m"} · ${percent}%",
            fontSize = 9.sp,
            color = QuanemexColors.textTertiary,
            fontFamily = FontFamily.Monospace
        )
    }
}
