/*
 * Models a pending membership change read from cloud JSON and shows it either as a bottom-sheet
 * card or as a banner at the top of the screen, with a collapsible history list.
 * MembershipArrivalHost polls the view model for a pending entry and waits until the screen has
 * stayed quiet and focused for two seconds. It then consumes the entry on the server and only then
 * shows it. MembershipArrivalHistory reads the same list response but uses its history array, and
 * both drop results for an account that is no longer current.
 */
package com.belmevo.app.ui.membership

import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import org.json.JSONObject

/** One membership transition awaiting dismissal. */
data class MembershipArrival(
    val id: String,
    val kind: String,
    val style: String,
    val displayName: String,
    val effectiveAt: String,
    val expiresAt: String,
    val revertsTo: String?,
    val originalExpiresAt: String?,
) {
    /** Localized title for this arrival. */
    val title: String get() = L10n.Membership.title(kind, displayName)

    companion object {
        // Required fields use getString, so a missing one throws and the caller's catch handles
        // it. For the two optional fields, optString gives empty text when the key is absent, and
        // both that and the literal text "null" become Kotlin null.
        fun parse(json: JSONObject): MembershipArrival = MembershipArrival(
            id = json.getString("id"),
            kind = json.getString("kind"),
            style = json.getString("style"),
            displayName = json.getString("displayName"),
            effectiveAt = json.getString("effectiveAt"),
            expiresAt = json.getString("expiresAt"),
            revertsTo = json.optString("revertsTo").takeIf { it.isNotEmpty() && it != "null" },
            originalExpiresAt = json.optString("originalExpiresAt")
                .takeIf { it.isNotEmpty() && it != "null" },
        )

        // Parses an ISO-8601 instant and formats it as a medium-length date in the device's time
        // zone. It uses Simplified Chinese when L10n reports Chinese and US English otherwise. Any
        // text Instant.parse rejects, such as a date with no time part, yields an em dash instead
        // of throwing.
        fun date(raw: String): String = runCatching {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(if (L10n.isZh()) Locale.SIMPLIFIED_CHINESE else Locale.US)
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(raw))
        }.getOrDefault("—")
    }
}

/**
 * quiet gates presentation and is read through rememberUpdatedState, so changing it does not
 * restart polling. A change of foreground or account restarts the loop and clears the shown
 * arrival. onPresentationChanged reports whether an arrival is on screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembershipArrivalHost(foreground: Boolean, quiet: Boolean, onPresentationChanged: (Boolean) -> Unit, viewModel: MembershipArrivalViewModel = hiltViewModel()) {
    val subscription by viewModel.accountState.collectAsState()
    val account = subscription.account
    val canPresent by rememberUpdatedState(quiet)
    val view = LocalView.current
    // Keyed on account and foreground, so switching accounts or leaving the foreground discards an
    // arrival that is already on screen.
    var arrival by remember(account, foreground) { mutableStateOf<MembershipArrival?>(null) }
    val language by L10n.languageFlow.collectAsState()

    // Keyed on whether something is shown. Each change first runs the previous onDispose, which
    // reports false, and then reports the new value. Leaving composition also reports false.
    DisposableEffect(arrival != null) {
        onPresentationChanged(arrival != null)
        onDispose { onPresentationChanged(false) }
    }
    // Polls for a pending arrival and presents it once the screen has stayed ready for two seconds.
    LaunchedEffect(account, foreground) {
        if (!foreground || account.userId == null) return@LaunchedEffect
        var pending: MembershipArrival? = null
        // lastFetch is the earliest time of the next fetch, so 0 fetches on the first pass.
        // firstReady is when all display conditions started holding, and 0 means not yet.
        var lastFetch = 0L
        var firstReady = 0L
        while (isActive && viewModel.current(account)) {
            try {
                val now = SystemClock.elapsedRealtime()
                if (now >= lastFetch) {
                    val data = viewModel.list(account)
                    if (!viewModel.current(account)) return@LaunchedEffect
                    pending = data.optJSONObject("pending")?.let(MembershipArrival::parse)
                    // The loop ticks every second but fetches at most every 30 seconds. A response
                    // without a pending object sets pending to null.
                    lastFetch = now + 30_000
                }
                val ready = pending
                // Any unmet condition resets the readiness timer, so the two seconds must pass
                // without interruption.
                if (!canPresent || !view.hasWindowFocus() || !viewModel.voiceQuiet() || ready == null) {
                    firstReady = 0
                    kotlinx.coroutines.delay(1_000)
                    continue
                }
                if (firstReady == 0L) firstReady = now
                // Example: conditions first hold at 10_000 ms and the pass at roughly 11_000
                // waits. Near 12_000 the difference reaches 2_000, so the arrival is consumed.
                if (now - firstReady < 2_000) {
                    kotlinx.coroutines.delay(1_000)
                    continue
                }
                // The arrival is consumed before it is displayed. A failed consume ends the loop
                // for this account and foreground without retrying, while cancellation is rethrown
                // so the coroutine still stops.
                val consumed = try {
                    viewModel.consume(ready.id, account)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    return@LaunchedEffect
                }
                // Conditions are checked again because consume suspends. If any has lapsed, or
                // consume returned null, nothing is shown, yet the loop still ends, so at most one
                // arrival is shown per account and foreground key.
                if (viewModel.current(account) && canPresent && view.hasWindowFocus() && viewModel.voiceQuiet()) {
                    arrival = consumed
                }
                return@LaunchedEffect
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A fetch or parse failure waits 30 seconds, then clears all state so the next
                // pass fetches afresh.
                kotlinx.coroutines.delay(30_000)
                pending = null
                lastFetch = 0
                firstReady = 0
            }
        }
    }
    // Keying on the id and the language rebuilds the content for a new arrival or a language
    // change, which also restarts the card's entrance animation.
    arrival?.let { value ->
        key(value.id, language) {
        // Only the style "card" gets the bottom sheet, and every other style shows the banner.
        if (value.style == "card") {
            ModalBottomSheet(onDismissRequest = { arrival = null }, containerColor = QuanemexColors.surface) {
                MembershipCard(value) { arrival = null }
            }
        } else {
            Box(Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp), contentAlignment = Alignment.TopCenter) {
                Surface(shadowElevation = 4.dp, shape = RoundedCornerShape(18.dp), color = QuanemexColors.surface) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(LucideIcons.circleCheck, null)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(value.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(L10n.Membership.validUntil(MembershipArrival.date(value.expiresAt)), fontSize = 12.sp)
                        }
                        IconButton(onClick = { arrival = null }, content = closeIconAlt)
                    }
                }
            }
        }
        }
    }
}

/**
 * Fades and tilts the dark card in: entered flips to true after the first composition, so enter
 * animates from 0 to 1 over 650 ms. Halfway, at 0.5, alpha is 0.5 and rotationX is 3.5 degrees.
 */
@Composable
private fun MembershipCard(arrival: MembershipArrival, dismiss: () -> Unit) {
    var entered by remember { mutableStateOf(false) }
    val enter by animateFloatAsState(if (entered) 1f else 0f, tween(650), label = "membershipArrival")
    LaunchedEffect(Unit) { entered = true }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(arrival.title, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            IconButton(onClick = dismiss, content = closeIcon)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = enter
                    rotationX = 7f * (1f - enter)
                }
                .background(Brush.linearGradient(listOf(Color(0xFF303030), Color(0xFF121212))), RoundedCornerShape(22.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text("quanemex.", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(arrival.displayName, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.Membership.validUntil(MembershipArrival.date(arrival.expiresAt)), color = Color.White, fontSize = 14.sp)
        }
        // The note about the previous membership appears only when both the plan it reverts to and
        // its original expiry are present.
        if (arrival.revertsTo != null && arrival.originalExpiresAt != null) {
            Text(L10n.Membership.original(arrival.revertsTo, MembershipArrival.date(arrival.originalExpiresAt)), color = QuanemexColors.textSecondary)
        }
        Button(onClick = dismiss, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.textPrimary), content = doneLabel)
    }
}

/**
 * Shows a collapsible list of past arrivals for the current account. The list loads as soon as the
 * account has a user id, whether or not the list is expanded.
 */
@Composable
fun MembershipArrivalHistory(viewModel: MembershipArrivalViewModel = hiltViewModel()) {
    val subscription by viewModel.accountState.collectAsState()
    val account = subscription.account
    var expanded by remember(account) { mutableStateOf(false) }
    var loaded by remember(account) { mutableStateOf(false) }
    var failed by remember(account) { mutableStateOf(false) }
    // Not keyed on account, so the counter survives account changes, and each increment relaunches
    // the load effect.
    var retry by remember { mutableIntStateOf(0) }
    var history by remember(account) { mutableStateOf<List<MembershipArrival>>(emptyList()) }
    val language by L10n.languageFlow.collectAsState()
    LaunchedEffect(account, retry) {
        val account = subscription.account
        if (account.userId == null) return@LaunchedEffect
        failed = false
        try {
            val array = viewModel.list(account).getJSONArray("history")
            if (!viewModel.current(account)) return@LaunchedEffect
            // All entries are parsed before assignment, so one malformed entry fails the whole
            // load and keeps the previous list.
            history = List(array.length()) { MembershipArrival.parse(array.getJSONObject(it)) }
            loaded = true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (viewModel.current(account)) failed = true
        }
    }
    key(language) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        TextButton(onClick = { expanded = !expanded }, content = historyLabel)
        // Status rows take precedence in order: retry button on failure, then the empty message
        // once loaded with no entries, then the spinner before the first load. Entries already
        // loaded stay listed below any of them.
        if (expanded) {
            if (failed) {
                TextButton(onClick = { retry++ }, content = retryLabel)
            } else if (loaded && history.isEmpty()) {
                Text(L10n.Membership.noHistory, fontSize = 12.sp)
            } else if (!loaded) {
                CircularProgressIndicator(Modifier.size(20.dp))
            }
            history.forEach { item ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.title, fontSize = 14.sp)
                    Text(MembershipArrival.date(item.effectiveAt), color = QuanemexColors.textSecondary, fontSize = 12.sp)
                    Text(L10n.Membership.validUntil(MembershipArrival.date(item.expiresAt)), color = QuanemexColors.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
    }
}
