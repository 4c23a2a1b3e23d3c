/*
 * Renders a settings panel of subscription billing state taken from
 * SubscriptionLifecycleViewModel. It can show a header with the current plan and usage meters, one
 * row per non-historical billing record, a collapsible list of historical records, and subscribe
 * and retry buttons. The panel reads three state flows, asks for a refresh when first composed,
 * and keeps collecting the view model's URL flow while it stays in composition.
 * SubscriptionBillingRow and SubscriptionUsageMeter draw single entries, and subscriptionDate
 * turns ISO-8601 instant strings into localized medium dates, returning null so callers leave the
 * date text out.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.SubscriptionBilling
import com.belmevo.app.data.subscription.BillingFreshness
import com.belmevo.app.data.subscription.HostedAIPlan
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.membership.MembershipArrivalHistory
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * When showUsage is true the panel is a padded card with header, usage meters and arrival history;
 * when false it drops its color and padding and shows only records and actions.
 */
@Composable
fun SubscriptionLifecyclePanel(
    showUsage: Boolean = false,
    viewModel: SubscriptionLifecycleViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val failure by viewModel.failure.collectAsState()
    val language by L10n.languageFlow.collectAsState()
    val context = LocalContext.current
    // Keyed on the view model, so refresh runs once per view model instance. Because collect
    // suspends, the URL flow stays collected until the panel leaves composition; the collector
    // gets the view model, the effect's coroutine scope and the Android context.
    LaunchedEffect(viewModel) {
        viewModel.refresh()
        viewModel.urls.collect(BillingLinkCollector(viewModel, this, context))
    }
    val account = state.account
    // Keyed on account, so the history list collapses again whenever the account value changes.
    var showHistory by remember(account) { mutableStateOf(false) }
    val subscription = state.subscription
    val records = subscription?.lifecycleRecords.orEmpty()
    val history = records.filter { it.isHistorical }
    // Only the exact code "zh" selects Chinese dates and status texts; every other language uses
    // US English date formatting.
    val zh = language == "zh"
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (showUsage) QuanemexColors.surface else Color.Transparent,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(if (showUsage) 20.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The header needs all three conditions: usage mode, an entitlement, and a
            // subscription to read the plan from.
            if (showUsage && state.isEntitled && subscription != null) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        L10n.currentSubscriptionPlan,
                        fontSize = 12.sp, color = QuanemexColors.textSecondary,
                    )
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            HostedAIPlan.displayName(subscription.plan),
                            fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                            color = QuanemexColors.textPrimary,
                        )
                        Spacer(Modifier.weight(1f))
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = QuanemexColors.background,
                        ) {
                            Text(
                                if (subscription.cancelAtPeriodEnd) L10n.subscriptionRenewalOff
                                else L10n.subscriptionAccessActive,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                fontSize = 12.sp,
                                color = QuanemexColors.textSecondary,
                            )
                        }
                    }
                    // Takes the first non-null end: access expiry, then subscription expiry, then
                    // current period end. If the chosen string fails to parse, no date line
                    // appears, even when a later fallback would have parsed.
                    val period = subscription.access?.expiresAt
                        ?: subscription.expiresAt
                        ?: subscription.currentPeriodEnd
                    subscriptionDate(period, zh)?.let { date ->
                        Text(
                            L10n.subscriptionAccessUntil(date),
                            fontSize = 13.sp, color = QuanemexColors.textSecondary,
                        )
                    }
                }
            }
            if (showUsage && state.usage != null) {
                val usage = state.usage!!
                HorizontalDivider(color = QuanemexColors.divider)
                usage.windowPercent?.let {
                    SubscriptionUsageMeter(L10n.subscriptionUsageWindow, it)
                }
                // Minutes until the window resets, clamped so a past instant shows zero. An
                // unparsable string makes runCatching yield null and hides the line. For example,
                // 135 minutes renders as 2 hours and 15 minutes through integer division and
                // remainder.
                usage.windowRefreshAt?.let { refresh ->
                    runCatching {
                        Duration
                            .between(Instant.now(), Instant.parse(refresh))
                            .toMinutes().coerceAtLeast(0)
                    }.getOrNull()?.let { minutes ->
                        Text(
                            L10n.subscriptionResetsIn(minutes / 60, minutes % 60),
                            fontSize = 12.sp,
                            color = QuanemexColors.textSecondary,
                        )
                    }
                }
                usage.monthlyPercent?.let {
                    SubscriptionUsageMeter(L10n.subscriptionUsageMonthly, it)
                }
                // The freshness label is always shown once usage exists, even when neither
                // percentage is present.
                Text(
                    BillingFreshness.label(usage.updatedAt, zh),
                    fontSize = 11.sp,
                    color = QuanemexColors.textTertiary,
                )
            }
            records.filter { !it.isHistorical }.forEach { record ->
                // The active plan is already shown in the header; only its manage action remains.
                val summarizeCurrent = showUsage && state.isEntitled &&
                    !record.blocksCheckout &&
                    record.plan == subscription?.plan &&
                    record.source == subscription?.source &&
                    record.state == "active"
                // A summarized record with no manage action would render nothing, so it is
                // skipped. Every record that is not summarized renders in full.
                if (!summarizeCurrent || record.canManage) {
                    SubscriptionBillingRow(
                        record, zh, summarizeCurrent, { viewModel.manage(it) },
                    )
                }
            }
            // Historical records sit behind a 44 dp toggle row that shows their count; tapping it
            // flips showHistory and swaps the chevron.
            if (history.isNotEmpty()) {
                HorizontalDivider(color = QuanemexColors.divider)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable { showHistory = !showHistory },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        L10n.pastSubscriptions,
                        fontSize = 13.sp, color = QuanemexColors.textSecondary,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(history.size.toString(), fontSize = 13.sp, color = QuanemexColors.textTertiary)
                    Icon(
                        if (showHistory) LucideIcons.ChevronDown else LucideIcons.AutoMirrored.ChevronRight,
                        contentDescription = null,
                        tint = QuanemexColors.textSecondary,
                    )
                }
                if (showHistory) {
                    // History rows are never summarized, so each one shows its plan, status and
                    // date.
                    history.forEach { SubscriptionBillingRow(it, zh, false, { viewModel.manage(it) }) }
                }
            }
            if (showUsage) MembershipArrivalHistory()
            // The web subscribe button and the bilingual notice below it both depend only on
            // canSubscribe; the button calls renew.
            if (state.canSubscribe) {
                TextButton(onClick = { viewModel.renew() }, content = `ComposableSingletons$SubscriptionLifecyclePanel`.subscribeViaWebText)
            }
            if (state.canSubscribe) {
                Text(
                    "Google Play 订阅暂不可用：等待服务端购买验证。\nGoogle Play subscriptions are unavailable until server verification is configured.",
                    fontSize = 11.sp,
                    color = QuanemexColors.textTertiary,
                )
            }
            // Retry appears when the phase is "error" or "unknown", or when the separate failure
            // flow is true, and it simply reruns refresh.
            if (state.phase == "error" || state.phase == "unknown" || failure) {
                TextButton(onClick = { viewModel.refresh() }, content = `ComposableSingletons$SubscriptionLifecyclePanel`.retryText)
            }
        }
    }
}

/**
 * Draws one titled usage bar with a percent label; the percent is an integer where 100 means fully
 * used.
 */
@Composable
private fun SubscriptionUsageMeter(title: String, percent: Int) {
    // The bar color has three bands: 90 and above uses the error color, 70 to 89 amber, and below
    // 70 the primary text color. For example, 75 gives amber.
    val color = when {
        percent >= 90 -> QuanemexColors.error
        percent >= 70 -> Color(0xFFBF6A16)
        else -> QuanemexColors.textPrimary
    }
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(title, fontSize = 13.sp, color = QuanemexColors.textSecondary)
            Spacer(Modifier.weight(1f))
            // The label switches color only at 90, so at 75 the text stays primary while the bar
            // is amber.
            Text(
                L10n.subscriptionPercentUsed(percent),
                fontSize = 13.sp,
                color = if (percent >= 90) QuanemexColors.error else QuanemexColors.textPrimary,
            )
        }
        // Progress is clamped to 0..1, so 120 fills the bar and a negative value leaves it empty,
        // while the label still prints the raw number.
        LinearProgressIndicator(
            progress = { (percent / 100f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = color,
            trackColor = QuanemexColors.textPrimary.copy(alpha = 0.06f),
            strokeCap = StrokeCap.Butt,
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }
}

/**
 * Draws one billing record. When summarized is true the plan, status and date lines are hidden,
 * leaving only the manage action if the record has one.
 */
@Composable
private fun SubscriptionBillingRow(
    record: SubscriptionBilling,
    zh: Boolean,
    summarized: Boolean,
    onManage: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        if (!summarized) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null plan is displayed as the free plan.
                Text(
                    HostedAIPlan.displayName(record.plan ?: "free"),
                    fontSize = 13.sp,
                    color = QuanemexColors.textPrimary,
                )
                Spacer(Modifier.weight(1f))
                // The issue codes disputed, dispute_lost and refunded override the generic state
                // text with fixed bilingual messages. Any other issue, or none, falls through to
                // L10n.billingState. Records that block checkout are tinted with the error color.
                Text(
                    when (record.issue) {
                        "disputed" -> if (zh) "付款争议处理中，服务已暂停" else "Payment disputed; access paused"
                        "dispute_lost" -> if (zh) "拒付已结案，请联系客服" else "Dispute closed; contact support"
                        "refunded" -> if (zh) "已退款" else "Refunded"
                        else -> L10n.billingState(record.state)
                    },
                    fontSize = 13.sp,
                    color = if (record.blocksCheckout) QuanemexColors.error else QuanemexColors.textSecondary,
                )
            }
            // Unlike the header, this row prefers the current period end over the expiry.
            subscriptionDate(record.currentPeriodEnd ?: record.expiresAt, zh)?.let {
                Text(L10n.subscriptionPeriodEndDate(it), fontSize = 12.sp, color = QuanemexColors.textTertiary)
            }
        }
        // The tap sends the record's management code back to the caller. "app_store" picks the
        // store label, and any other value picks the payment label.
        if (record.canManage) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                    .clickable { onManage(record.management) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (record.management == "app_store") L10n.manageInAppStore else L10n.managePayment,
                    fontSize = 13.sp, color = QuanemexColors.textPrimary,
                )
                Spacer(Modifier.weight(1f))
                Icon(LucideIcons.AutoMirrored.ChevronRight, null, tint = QuanemexColors.textSecondary)
            }
        }
    }
}

/**
 * Null input returns null without formatting. A parse or format failure is caught by runCatching
 * and also returns null.
 */
private fun subscriptionDate(raw: String?, zh: Boolean): String? = raw?.let {
    runCatching {
        // Formats in the device's default time zone, so the shown day can differ from the UTC day
        // of the instant.
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(if (zh) Locale.SIMPLIFIED_CHINESE else Locale.US)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(it))
    }.getOrNull()
}
