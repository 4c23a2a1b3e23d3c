/*
 * Renders account usage statistics in Compose, as a small clickable summary card and as a full
 * card with a 26-week calendar heatmap, voice totals, and optional coding and app sections. The
 * full card turns its inputs into a load state, asks AccountCloudFirstPaintPolicy what to paint,
 * and provides a light or dark UsageStatsColors palette through LocalUsageStatsColors, which the
 * children read. Heatmap data goes from buildColumns (week columns of seven day cells) to
 * UsageHeatmapPaint.snapshot (per-cell paints), then to UsageHeatmapContent, which draws the
 * labels, cells, detail line and engine chips. Two pieces of state are shared. The selected date
 * lives in a remembered MutableState. The hidden engines are stored as an encoded string in
 * SharedPreferences and decoded again whenever that string changes.
 */
package com.belmevo.app.ui.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.LocalDate
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt

/**
 * SharedPreferences key for the encoded hidden-engine string. The initial read in UsageHeatmap and
 * the write in EngineChips both use it, so renaming it drops the saved choices.
 */
private const val HEATMAP_HIDDEN_KEY = "heatmap_hidden"
/**
 * Name of the private SharedPreferences file that holds the heatmap engine filter.
 */
private const val HEATMAP_PREFS = "quanemex_usage"
/**
 * Number of week columns that buildColumns generates. The compact cell-width math in
 * UsageHeatmapContent divides by the literal 26, so the two agree only while this stays 26.
 */
private const val WEEKS = 26

/**
 * Entries are positional and must follow the order of UsageStatsColors' constructor. The last two
 * are the theme divider with its alpha scaled by 0.5 and 0.35, so they track any change to that
 * divider's alpha.
 */
private val UsageStatsLightColors = UsageStatsColors(
    false,
    QuanemexColors.surface,
    QuanemexColors.textPrimary,
    QuanemexColors.textSecondary,
    QuanemexColors.textTertiary,
    QuanemexColors.divider,
    QuanemexColors.divider.copy(alpha = 0.5f * QuanemexColors.divider.alpha),
    QuanemexColors.divider.copy(alpha = 0.35f * QuanemexColors.divider.alpha),
)

/**
 * Fixed palette used when the system is in dark theme. Its two last entries are the same colour,
 * so those two roles look identical in dark mode.
 */
private val UsageStatsDarkColors = UsageStatsColors(
    true,
    Color(0xFF212328),
    Color(0xFFE8E9EC),
    Color(0xFFA8AEB8),
    Color(0xFF969DA9),
    Color(0xFF393D45),
    Color(0xFF30343B),
    Color(0xFF30343B),
)

/**
 * Static local whose default is the light palette. Composables that read it outside a provider,
 * such as the heatmap inside UsageStatsMiniCard, get the light palette.
 */
private val LocalUsageStatsColors = staticCompositionLocalOf { UsageStatsLightColors }

/**
 * Full-size heatmap geometry. A column step is CELL + GAP = 13.dp, so 26 columns take 26×10 + 25×3
 * = 335.dp, plus the weekday column and a gap for 360.dp in total, which is why the full heatmap
 * scrolls horizontally.
 */
private val CELL = 10.dp
private val GAP = 3.dp
private val MONTH_ROW_H = 13.dp
private val WEEKDAY_LABEL_W = 22.dp
/**
 * Compact sizes. COMPACT_CELL is only an upper bound: UsageHeatmapContent shrinks the cell so all
 * 26 columns fit the available width without scrolling.
 */
private val COMPACT_CELL = 9.dp
private val COMPACT_GAP = 2.dp
private val COMPACT_MONTH_ROW_H = 11.dp
private val COMPACT_WEEKDAY_LABEL_W = 20.dp

/**
 * Picks the third metric by priority: coding sessions if coding stats exist, else app active days,
 * else the voice streak. For example, with coding null and usage.activeDays = 5, the label is the
 * active-days label and the value is usageDays(5). voiceWords adds totalChars and totalWords, the
 * same sum the full card shows.
 */
fun usageStatsMiniMetrics(stats: QuanemexCloudAPI.AccountStats): UsageStatsMiniMetrics {
    val coding = stats.coding
    val usage = stats.usage
    val trailing = when {
        coding != null -> L10n.usageSessionsLabel to coding.sessions.toString()
        usage != null -> L10n.usageActiveDaysLabel to L10n.usageDays(usage.activeDays)
        else -> L10n.usageCurrentStreakLabel to L10n.usageDays(stats.voice.streakDays)
    }
    return UsageStatsMiniMetrics(
        savedSeconds = stats.voice.savedSeconds,
        voiceCount = stats.voice.totalCount,
        voiceWords = stats.voice.totalChars + stats.voice.totalWords,
        trailingLabel = trailing.first,
        trailingValue = trailing.second,
    )
}

@Composable
fun UsageStatsMiniCard(
    stats: QuanemexCloudAPI.AccountStats?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null stats render nothing at all, unlike UsageStatsCard, which shows a skeleton while
    // loading.
    if (stats == null) return
    val metrics = usageStatsMiniMetrics(stats)
    // The whole card is the click target. Colours come straight from QuanemexColors rather than
    // the provided palette, so only the embedded heatmap reads LocalUsageStatsColors.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = QuanemexColors.surface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(
                    text = L10n.usageStats,
                    color = QuanemexColors.textTertiary,
                    fontSize = 12.sp,
                )
                Spacer(modifier = Modifier.weight(1f))
                Icon(
                    imageVector = LucideIcons.AutoMirrored.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = QuanemexColors.textTertiary,
                )
            }
            // The hero line is omitted when no time was saved, so the card gets shorter for new
            // accounts.
            if (metrics.savedSeconds > 0) {
                androidx.compose.material3.Text(
                    text = L10n.usageSavedHero(formatDuration(metrics.savedSeconds)),
                    color = QuanemexColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Compact mode turns off scrolling, date selection, the detail line and the engine
            // chips. Coding mode follows whether coding stats are present.
            UsageHeatmap(
                stats.heatmap,
                stats.coding != null,
                true,
            )
            // Three equal-weight cells, so each gets a third of the width whatever its text
            // length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                MiniStatCell(L10n.usageVoiceCount, metrics.voiceCount.toString(), Modifier.weight(1f))
                MiniStatCell(L10n.usageVoiceTitle, "${metrics.voiceWords} ${L10n.usageCharsUnit}", Modifier.weight(1f))
                MiniStatCell(metrics.trailingLabel, metrics.trailingValue, Modifier.weight(1f))
            }
        }
    }
}


/**
 * Single-line title and value cells. maxLines = 1 cuts off long localized labels instead of making
 * the row taller.
 */
@Composable
private fun MiniStatCell(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = QuanemexColors.textSecondary,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            maxLines = 1,
        )
        Text(
            text = value,
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            maxLines = 1,
        )
    }
}

@Composable
fun UsageStatsCard(
    stats: QuanemexCloudAPI.AccountStats?,
    loadFailed: Boolean,
    paintStage: AccountCloudPaintStage? = AccountCloudPaintStage.HEATMAP,
) {
    L10n.languageFlow.collectAsState()
    // If stats are present the state is LOADED even when loadFailed is also true, so stats take
    // priority over the failure flag.
    val loadState = when {
        stats != null -> AccountCloudLoadState.LOADED
        loadFailed -> AccountCloudLoadState.FAILED
        else -> AccountCloudLoadState.LOADING
    }
    // The policy combines the requested paint stage (HEATMAP by default) with the load state. The
    // when below handles its four possible paints.
    val paint = AccountCloudFirstPaintPolicy.usagePaint(paintStage, loadState)
    // The palette is chosen from the system dark-mode setting each time this composes.
    val uiColors = if (isSystemInDarkTheme()) UsageStatsDarkColors else UsageStatsLightColors

    Column {
        AccountPageSectionHeader(L10n.usageStats)
        // Children read these colours through LocalUsageStatsColors. The provider uses the system
        // dark-mode setting, while the default in LocalUsageStatsColors follows
        // QuanemexColors.isDark, so the two can disagree.
        CompositionLocalProvider(LocalUsageStatsColors provides uiColors) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = uiColors.surface,
                    contentColor = uiColors.textPrimary,
                ),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    when (paint) {
                        AccountCloudUsagePaint.SKELETON -> UsageStatsSkeleton()
                        AccountCloudUsagePaint.FAILED -> {
                            Text(
                                text = L10n.usageLoadFailed,
                                color = uiColors.textTertiary,
                                fontSize = 13.sp,
                            )
                        }
                        AccountCloudUsagePaint.NUMBERS, AccountCloudUsagePaint.COMPLETE -> {
                            val s = stats
                            // Guards against the policy returning a numbers or complete paint
                            // while stats are still null. The skeleton is drawn in that case
                            // rather than an empty card.
                            if (s != null) {
                                // showsHeatmap decides whether the real heatmap or the placeholder
                                // fills the heatmap slot, so a numbers-only paint can show totals
                                // before the heatmap.
                                StatsBody(
                                    stats = s,
                                    includeHeatmap = AccountCloudFirstPaintPolicy.showsHeatmap(paint),
                                )
                            } else {
                                UsageStatsSkeleton()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Skeleton laid out like the loaded card: a title bar, the heatmap block, and two rows of three
 * stats with dividers between them. Every fill is the palette divider at a reduced alpha, so it
 * follows the active theme.
 */
@Composable
private fun UsageStatsSkeleton() {
    val palette = LocalUsageStatsColors.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // 卡片标题占位
        Box(
            modifier = Modifier
                .width(200.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(palette.divider.copy(alpha = palette.divider.alpha * 0.7f)),
        )
        HeatmapPlaceholder()
        HorizontalDivider(thickness = 0.5.dp, color = palette.divider)
        Row(modifier = Modifier.fillMaxWidth()) {
            // Three equal-weight placeholders, matching the three StatCells per row in StatsBody.
            repeat(3) { SkeletonStat(modifier = Modifier.weight(1f)) }
        }
        HorizontalDivider(thickness = 0.5.dp, color = palette.divider)
        Row(modifier = Modifier.fillMaxWidth()) {
            repeat(3) { SkeletonStat(modifier = Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun SkeletonStat(modifier: Modifier = Modifier) {
    val palette = LocalUsageStatsColors.current
    Column(
        modifier = modifier,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(10.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(palette.divider.copy(alpha = palette.divider.alpha * 0.55f)),
        )
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(14.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(palette.divider.copy(alpha = palette.divider.alpha * 0.7f)),
        )
    }
}

@Composable
private fun HeatmapPlaceholder() {
    val palette = LocalUsageStatsColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(117.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(palette.divider.copy(alpha = 0.45f * palette.divider.alpha)),
    )
}

/**
 * The full body of an account stats summary. [includeHeatmap] chooses between
 * the real heatmap and its placeholder. Theme colors are read from
 * [LocalUsageStatsColors].
 */
@Composable
private fun StatsBody(
    stats: QuanemexCloudAPI.AccountStats,
    includeHeatmap: Boolean,
) {
    val colors = LocalUsageStatsColors.current

    // Hero savings line — only when there's something to celebrate.
    if (stats.voice.savedSeconds > 0) {
        Text(
            L10n.usageSavedHero(formatDuration(stats.voice.savedSeconds)),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.textPrimary,
        )
        Spacer(Modifier.height(12.dp))
    }

    // Calendar heatmap, or a placeholder of the same layout when the heatmap is not included.
    if (includeHeatmap) {
        // compact keeps its default of false here, so this heatmap scrolls, accepts taps and shows
        // the detail line.
        UsageHeatmap(stats.heatmap, stats.coding != null)
    } else {
        HeatmapPlaceholder()
    }
    Spacer(Modifier.height(12.dp))
    HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
    Spacer(Modifier.height(12.dp))

    // With no voice notes the function returns here. The coding and app sections are skipped even
    // if they hold data.
    if (stats.voice.totalCount == 0) {
        Text(L10n.usageEmpty, color = colors.textTertiary, fontSize = 13.sp)
        return
    }

    val v = stats.voice
    // Voice section header
    Text(L10n.usageVoiceTitle, color = colors.textTertiary, fontSize = 12.sp)
    Row(verticalAlignment = Alignment.Bottom) {
        // The headline total is characters plus words, the same sum the mini card shows as
        // voiceWords.
        Text(
            (v.totalChars + v.totalWords).toString(),
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary,
        )
        Spacer(Modifier.width(4.dp))
        Text(L10n.usageCharsUnit, color = colors.textTertiary, fontSize = 14.sp)
    }
    // bleShare is treated as a fraction from 0 to 1, and the other source gets the remainder. Each
    // side is rounded on its own, so 0.125 shows as 13% and 88% (total 101%).
    Text(
        L10n.usageSourceSplit(
            percent(v.bleShare),
            percent(1.0 - v.bleShare),
        ),
        color = colors.textTertiary,
        fontSize = 11.sp,
    )
    Spacer(Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        StatCell(L10n.usageVoiceCount, v.totalCount.toString(), Modifier.weight(1f))
        StatCell(
            L10n.usageAvgPerNote,
            (if (v.totalCount > 0) (v.totalChars + v.totalWords) / v.totalCount else 0).toString(),
            Modifier.weight(1f),
        )
        StatCell(L10n.usageThisMonthLabel, v.monthChars.toString(), Modifier.weight(1f))
    }

    // Coding section, only when coding stats are present.
    stats.coding?.let { coding ->
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
        Spacer(Modifier.height(12.dp))
        CodingSection(coding)
    }

    // App section — shown only when app usage exists with at least one active day.
    val usage = stats.usage?.takeIf { it.activeDays > 0 }
    if (usage != null) {
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
        Spacer(Modifier.height(12.dp))
        Text(L10n.usageAppTitle, color = colors.textTertiary, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            StatCell(
                L10n.usageActiveDaysLabel,
                L10n.usageDays(usage.activeDays),
                Modifier.weight(1f),
            )
            StatCell(
                L10n.usageCurrentStreakLabel,
                L10n.usageDays(usage.currentStreak),
                Modifier.weight(1f),
            )
            StatCell(
                L10n.usageMonthActiveLabel,
                L10n.usageDays(usage.monthActiveDays),
                Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun CodingSection(stats: QuanemexCloudAPI.UsageCodingStats) {
    val colors = LocalUsageStatsColors.current

    Text(
        L10n.usageCodingTitle,
        color = colors.textTertiary,
        fontSize = 12.sp
    )
    Spacer(Modifier.height(8.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        StatCell(
            title = L10n.usageActiveDaysLabel,
             value = L10n.usageDays(stats.activeDays),
            modifier = Modifier.weight(1f)
        )
        StatCell(
            title = L10n.usageSessionsLabel,
            value = stats.sessions.toString(),
            modifier = Modifier.weight(1f)
        )
        StatCell(
            title = L10n.usageLongestStreakLabel,
            value = L10n.usageDays(stats.longestStreak),
            modifier = Modifier.weight(1f)
        )
    }

    Spacer(Modifier.height(8.dp))

    // All seven per-engine shares go to the policy, which returns the engine and share pairs to
    // list. Its ordering and filtering decide the order of the split text.
    val split = UsageCodingSplitPolicy.shares(
        cc = stats.ccShare,
        codex = stats.codexShare,
        grok = stats.grokShare,
        cursor = stats.cursorShare,
        kimi = stats.kimiShare,
        dsh = stats.dshShare,
        pi = stats.piShare
    )
    // With no pairs the split line is omitted entirely rather than shown empty.
    if (split.isNotEmpty()) {
        Text(
            L10n.usageEngineSplit(
                parts = split.map { "${engineLabel(it.engine)} ${percent(it.share)}" }
            ),
            color = colors.textTertiary,
            fontSize = 11.sp
        )
    }

    // A null or empty top model leaves out the favourite-model line.
    stats.topModel?.takeIf { it.isNotEmpty() }?.let { model ->
        Text(
            L10n.usageFavModel(model),
            color = colors.textTertiary,
            fontSize = 11.sp
        )
    }
}

@Composable
private fun StatCell(
    title: String,
    value: String,
    modifier: Modifier = Modifier
) {
    val colors = LocalUsageStatsColors.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = colors.textTertiary, fontSize = 11.sp)
        Text(
            value,
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** Contribution heatmap with one column per week. */
@Composable
private fun UsageHeatmap(
    days: List<QuanemexCloudAPI.UsageHeatmapDay>,
    codingMode: Boolean = false,
    compact: Boolean = false,
) {
    val colors = LocalUsageStatsColors.current
    // ── static, cached against data — season/coding mode must never rebuild it
    val data = remember(days) { buildColumns(days) }
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The preferences handle is taken once per composition of this heatmap, from the Context of
    // its first composition.
    val prefs = remember { context.getSharedPreferences(HEATMAP_PREFS, Context.MODE_PRIVATE) }

    // Hidden keys are persisted as a raw string; the decoded set is
    // recomputed only when that string changes.
    val hiddenRawState = remember { mutableStateOf(prefs.getString(HEATMAP_HIDDEN_KEY, "") ?: "") }
    val hiddenRaw by hiddenRawState
    val hidden = remember(hiddenRaw) { UsageHeatmapFilter.decodeHidden(hiddenRaw) }

    // The snapshot is keyed on the raw string; `hidden` is derived from it,
    // so the cached snapshot can't be stale against hiddenRaw.
    val snap = remember(data, hiddenRaw, compact, codingMode) {
        // Turns are flattened column by column, so cell (col, row) sits at index col×7 + row.
        // UsageHeatmapContent depends on this order to look up each cell's paint.
        UsageHeatmapPaint.snapshot(
            data.columns.flatMap { col -> col.cells.map { it.turns } },
            hidden, compact, codingMode,
        )
    }
    // available becomes the chip list. visible is what is left after hidden engines are removed,
    // and it drives the detail text and the chip highlighting.
    val seasonKeys = snap.available
    val seasons = snap.visible
    // Keyed on data, so a new days list clears the selected date and the detail line falls back to
    // today.
    val freshKeys = remember(data) { mutableStateOf<String?>(null) }

    // Outside compact mode, start scrolled to the latest (rightmost) column
    val scroll = androidx.compose.foundation.rememberScrollState()
    // Keyed on compact, so the jump to the rightmost (newest) week runs on first composition and
    // when compact mode flips, not on every data change.
    LaunchedEffect(compact) {
        if (!compact) scroll.scrollTo(scroll.maxValue)
    }

    // BoxWithConstraints supplies maxWidth, which the compact cell size is computed from.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Arguments are positional, and several parameter names differ from the locals passed:
        // seasons becomes visible, seasonKeys becomes chips, freshKeys becomes selectedKey, hidden
        // becomes favorites, and hiddenRawState becomes chipState. Reordering either list silently
        // swaps meanings where the types match.
        UsageHeatmapContent(
            compact,
            data,
            codingMode,
            seasons,
            colors,
            seasonKeys,
            scroll,
            snap,
            freshKeys,
            hidden,
            prefs,
            haptic,
            hiddenRawState,
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.UsageHeatmapContent(
    compact: Boolean,
    data: HeatmapData,
    codingMode: Boolean,
    visible: List<UsageHeatmapEngine>,
    colors: UsageStatsColors,
    chips: List<UsageHeatmapEngine>,
    scrollState: ScrollState,
    snapshot: UsageHeatmapSnapshot,
    selectedKey: MutableState<String?>,
    favorites: Set<UsageHeatmapEngine>,
    preferences: SharedPreferences,
    feedback: HapticFeedback,
    chipState: MutableState<String>,
) {
    // The compact cell fills the width left after the weekday column and 26 gaps (one after the
    // labels, 25 between columns). At maxWidth 300.dp that is (300 − 20 − 52) / 26 ≈ 8.77.dp. At
    // 320.dp it is capped at 9.dp. It never goes below 1.dp.
    val cellSize = if (compact) {
        val available = maxWidth - COMPACT_WEEKDAY_LABEL_W - COMPACT_GAP * 26f
        minOf(COMPACT_CELL, (available / 26f).coerceAtLeast(1.dp))
    } else CELL
    val gap = if (compact) COMPACT_GAP else GAP
    val monthRowH = if (compact) COMPACT_MONTH_ROW_H else MONTH_ROW_H
    val weekdayW = if (compact) COMPACT_WEEKDAY_LABEL_W else WEEKDAY_LABEL_W
    val fontSize = if (compact) 8.sp else 9.sp
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // isZh is a key of the cached labels, so switching language measures and fits them again.
    val isZh = L10n.isZh()
    // Month labels fitted to their measured text width; cached so a tap (only the border moves)
    // doesn't re-measure them.
    val monthLabels = remember(data, cellSize, gap, fontSize, density, isZh) {
        val labelStyle = androidx.compose.ui.text.TextStyle(fontSize = fontSize, letterSpacing = 0.sp)
        // The column pitch and minimum gap are converted to pixels, because fitMonthLabels
        // compares them with measured text widths in pixels.
        val stepPx = with(density) { (cellSize + gap).toPx() }
        val spanGapPx = with(density) { gap.toPx() }
        // The result has one entry per column: a month number where a label is drawn, and null
        // otherwise.
        fitMonthLabels(
            labels = data.columns.map { it.monthLabel },
            pitch = stepPx,
            minGap = spanGapPx,
            widthOf = { idx -> monthWidth(measurer, labelStyle, idx) },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // This blank cell lines the weekday labels up below the month header row of the
                // grid.
                Spacer(modifier = Modifier.size(weekdayW, monthRowH))
                // Row 0 is Monday because buildColumns numbers weekdays from Monday. Only rows 0,
                // 2 and 4 get text, since weekdayName returns "" for the others.
                for (d in 0..6) {
                    Box(
                        modifier = Modifier.width(weekdayW).height(cellSize),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Text(
                            text = weekdayName(d),
                            color = colors.textSecondary,
                            fontSize = fontSize,
                            letterSpacing = 0.sp,
                            lineHeight = fontSize,
                        )
                    }
                }
            }

            // Two Rows (header + cells) must share a single horizontalScroll parent,
            // otherwise scrolling can only move one row — wrap them in a Column with
            // the modifier at the top level.
            Column(
                modifier = if (compact) Modifier else Modifier.horizontalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    for (col in data.columns.indices) {
                        // Each header box is one cell wide. The label may overflow to the right
                        // into neighbouring columns through unbounded wrapContentWidth, which is
                        // why fitMonthLabels drops labels that would collide.
                        Box(
                            modifier = Modifier.width(cellSize).height(monthRowH),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            val label = monthLabels[col]
                            if (label != null) {
                                Text(
                                    text = monthName(label),
                                    modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                                    color = colors.textSecondary,
                                    fontSize = fontSize,
                                    letterSpacing = 0.sp,
                                    lineHeight = fontSize,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    for ((colIndex, col) in data.columns.withIndex()) {
                        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                            for ((rowIndex, cell) in col.cells.withIndex()) {
                                // Selection is off in compact mode, and padding cells (empty
                                // dateKey) can never be selected or tapped.
                                val isSelected = !compact && cell.dateKey.isNotEmpty() &&
                                    cell.dateKey == selectedKey.value
                                // Paints come precomputed in the snapshot; only the
                                // isSelected border below changes on a tap.
                                val paint = snapshot.paints.getOrNull(colIndex * 7 + rowIndex)
                                    ?: UsageHeatmapCellPaint(emptyList())
                                val cellMod = Modifier
                                    .size(cellSize)
                                    .clip(RoundedCornerShape(2.dp))
                                    .then(
                                        if (isSelected) Modifier.border(
                                            1.5.dp, colors.textPrimary, RoundedCornerShape(2.dp)
                                        ) else Modifier
                                    )
                                    // Hoist onClick so it isn't re-allocated on every recomposition.
                                    .let { base ->
                                        if (!compact && cell.dateKey.isNotEmpty()) {
                                            val onClickCell = remember(selectedKey, cell) {
                                                { selectCellDate(cell, selectedKey) }
                                            }
                                            base.clickable(onClick = onClickCell)
                                        } else base
                                    }
                                // The cell box does the clipping, border and click handling.
                                // CellFill only paints inside it.
                                Box(modifier = cellMod, contentAlignment = Alignment.TopStart) {
                                    CellFill(cell, codingMode, paint)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Detail line and filter chips are shown only outside compact mode.
        if (!compact) {
            // With no selection the detail line describes today.
            val activeKey = selectedKey.value ?: data.todayKey
            // Today's key is always present in cellByKey, because its cell is the unpadded
            // offset-zero cell in the last column. A tapped key comes from a real cell, so it is
            // present too.
            val activeCell = data.cellByKey[activeKey]
            Text(
                text = detailText(activeKey, activeCell, data.todayKey, codingMode, visible),
                color = colors.textSecondary,
                fontSize = 11.sp,
            )
            // Chips appear only in coding mode and only if at least one engine is available, so
            // voice-only heatmaps have no legend.
            if (codingMode && chips.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    EngineChips(chips, visible, favorites, colors, chipState, preferences, feedback)
                }
            }
        }
    }
}

/** Width in pixels of the axis label for month [i]. */
private fun monthWidth(measurer: TextMeasurer, style: androidx.compose.ui.text.TextStyle, i: Int): Float {
    // Measures on every call. It is only called inside the remembered fitting block, so taps do
    // not trigger measuring.
    return measurer.measure(monthName(i), style).size.width.toFloat()
}

// Marks the tapped cell's date as the selected one.
private fun selectCellDate(cell: DayCell, state: MutableState<String?>) {
    // Tapping the already selected cell keeps it selected; there is no tap to deselect.
    state.value = cell.dateKey
}

/**
 * Engine legend chips whose opacity is their visibility — tap to toggle.
 */
@Composable
private fun FlowRowScope.EngineChips(
    engines: List<UsageHeatmapEngine>,
    visibleEngines: List<UsageHeatmapEngine>,
    hidden: Set<UsageHeatmapEngine>,
    colors: UsageStatsColors,
    hiddenState: MutableState<String>,
    prefs: SharedPreferences,
    haptics: HapticFeedback,
) {
    // A chip counts as visible when its engine is in the filtered visible list, which comes from
    // the same snapshot that paints the cells.
    engines.forEach { engine ->
        val visible = engine in visibleEngines
        val m = Modifier
            .width(IntrinsicSize.Max)
            .clip(RoundedCornerShape(999.dp))
            .clickable {
                // Order matters. The new hidden set is computed from the current one and the full
                // engine list, then written to the shared state (which re-decodes the set and
                // rebuilds the snapshot), and then the same string is persisted with apply, which
                // writes in the background.
                val next = UsageHeatmapFilter.toggle(engine, hidden, engines)
                hiddenState.value = UsageHeatmapFilter.encodeHidden(next)
                prefs.edit().putString(
                    HEATMAP_HIDDEN_KEY, hiddenState.value,
                ).apply()
                // Light haptic tick to confirm the toggle.
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            .background(
                if (visible) colors.legendSelected else Color.Transparent,
            )
            .then(
                if (visible) Modifier
                else Modifier.border(
                    1.dp, colors.divider, RoundedCornerShape(999.dp),
                ),
            )
            .padding(horizontal = 8.dp, vertical = 4.dp)
        Row(
            modifier = m,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hidden engines keep their swatch colour at 0.28 alpha, and their text switches to
            // the tertiary colour with an outline instead of a fill.
            Box(
                Modifier
                    .size(9.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        engineColor(engine, colors.dark)
                            .copy(alpha = if (visible) 1f else 0.28f),
                    ),
            )
            Text(
                engineLabel(engine),
                color = if (visible) colors.textSecondary else colors.textTertiary,
                fontSize = 11.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun BoxScope.CellFill(
    cell: DayCell,
    codingMode: Boolean,
    paint: UsageHeatmapCellPaint,
) {
    // Level −1 marks padding outside the date range, so nothing is drawn and the cell stays
    // transparent.
    if (cell.level == -1) return
    val colors = LocalUsageStatsColors.current
    // Outside coding mode the fill depends only on the day's level, and engine layers are ignored.
    if (!codingMode) {
        Box(Modifier.matchParentSize().background(heatColor(cell.level, colors.emptyCell)))
        return
    }
    if (paint.layers.isEmpty()) {
        // no layers: plain empty-cell colour
        Box(Modifier.matchParentSize().background(colors.emptyCell))
    } else if (paint.layers.size == 1) {
        // single layer — flat fill
        val layer = paint.layers[0]
        Box(
            Modifier.matchParentSize().background(
                engineColor(layer.engine, colors.dark).copy(alpha = layer.opacity),
            ),
        )
    } else {
        // stacked bar, the first layer at the bottom
        Column(
            Modifier.matchParentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The Column stacks its children from the top, so reversing the list puts the first
            // layer at the bottom. Each layer's height is its fraction of the cell: fractions 0.75
            // and 0.25 give the first layer the lower three quarters. Compose weights must be
            // greater than zero, so a zero fraction is not allowed here.
            paint.layers.asReversed().forEach { layer ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(layer.fraction)
                        .background(
                            engineColor(layer.engine, colors.dark).copy(alpha = layer.opacity),
                        ),
                )
            }
        }
    }
}

// MARK: - Column data

private fun buildColumns(days: List<QuanemexCloudAPI.UsageHeatmapDay>): HeatmapData {
    // Server days are indexed by their date string. If a date appears more than once, the last
    // entry wins.
    val levels = HashMap<String, QuanemexCloudAPI.UsageHeatmapDay>(days.size.coerceAtLeast(16))
    days.forEach { levels[it.day] = it }

    val fmt = DateTimeFormatter.ISO_LOCAL_DATE
    // Today is read only when this runs, which is once per days list, so the grid does not move
    // forward on its own at midnight.
    val today = LocalDate.now()
    val todayKey = today.format(fmt)
    // Monday is 0 and Sunday is 6, which is the row order used in every column.
    val weekdayMon0 = today.dayOfWeek.value - 1
    val weeks = WEEKS

    var lastMonth = -1
    // Columns run from oldest to newest: column 0 is 25 weeks back and column 25 holds the current
    // week. Example, with today a Wednesday (weekdayMon0 = 2) and the last column: Monday has
    // offset 2, Wednesday has offset 0, and Thursday to Sunday are negative, so they become
    // padding.
    val columns = (weeks - 1 downTo 0).mapIndexed { col, weeksAgo ->
        // Month of the column's first (Monday) cell; -1 when that cell is padding.
        var columnMonth = -1
        val cells = (0..6).map { wd ->
            val offsetDays = weeksAgo * 7 + (weekdayMon0 - wd)
            // Padding cell: level −1, empty key and all counts zero. Other code tests the empty
            // key to skip it for selection, clicks and cellByKey.
            if (offsetDays < 0) return@map DayCell(-1, "", 0, 0, 0, 0, 0, 0, 0)
            val date = today.minusDays(offsetDays.toLong())
            val key = date.format(fmt)
            // The column's month is taken from its Monday row. A column whose Monday is padding
            // keeps −1 and never gets a label.
            if (wd == 0) columnMonth = date.monthValue
            // Per-engine turns missing from the server count as 0. Dates with no server entry
            // become level-0 cells with a real key, so they can still be tapped.
            levels[key]?.let { m ->
                DayCell(
                    level = m.level, dateKey = key, voiceChars = m.voiceChars,
                    codingTurns = m.codingTurns,
                    ccTurns = m.ccTurns ?: 0, codexTurns = m.codexTurns ?: 0,
                    grokTurns = m.grokTurns ?: 0, cursorTurns = m.cursorTurns ?: 0,
                    kimiTurns = m.kimiTurns ?: 0, dshTurns = m.dshTurns ?: 0,
                    piTurns = m.piTurns ?: 0,
                )
            } ?: DayCell(0, key, 0, 0, 0, 0, 0, 0, 0)
        }
        // A label appears when the column's month differs from the previous labelled month, so
        // column 0 is always labelled and later columns only where the month changes.
        // fitMonthLabels may still drop a label for space.
        val monthLabel = if (columnMonth != -1 && columnMonth != lastMonth) columnMonth else null
        if (columnMonth != -1) lastMonth = columnMonth
        WeekColumn(col, cells, monthLabel)
    }

    // Padding cells are left out, so only real dates can be looked up.
    val cellByKey = buildMap {
        for (c in columns) for (cell in c.cells) if (cell.dateKey.isNotEmpty()) put(cell.dateKey, cell)
    }
    return HeatmapData(columns, todayKey, cellByKey)
}

private fun detailText(
    key: String, cell: DayCell?, todayKey: String,
    codingMode: Boolean, visible: List<UsageHeatmapEngine>,
): String {
    val day = displayDate(key, todayKey)
    if (cell == null) return "$day · ${L10n.usageHeatNoActivity}"
    if (codingMode) {
        // In coding mode only visible engines count. A day whose turns all belong to hidden
        // engines reads as no activity.
        val total = UsageHeatmapFilter.selectedTotal(cell.turns, visible)
        if (total <= 0) return "$day · ${L10n.usageHeatNoActivity}"
        // Every visible engine is listed, including ones with zero turns that day, in the order of
        // the visible list.
        val pairs = visible.map { shortLabel(it) to cell.turns.turns(it) }
        return L10n.usageHeatDetailSelected(day, pairs)
    }
    // Outside coding mode a day counts as active if it has any voice characters or any coding
    // turns.
    if (cell.voiceChars == 0 && cell.codingTurns == 0) return "$day · ${L10n.usageHeatNoActivity}"
    return L10n.usageHeatDetail(day, cell.voiceChars, cell.codingTurns)
}

private fun displayDate(key: String, todayKey: String): String {
    // Today gets a localized word instead of a date. A key that fails to parse is shown as it is.
    if (key == todayKey) return L10n.usageHeatToday
    val date = runCatching { LocalDate.parse(key) }.getOrNull() ?: return key
    // The Chinese format writes month and day numbers. Otherwise the English short month name is
    // followed by the day, for example "Mar 5".
    return if (L10n.isZh()) "${date.monthValue}月${date.dayOfMonth}日"
    else "${monthName(date.monthValue)} ${date.dayOfMonth}"
}

/**
 * Keeps month labels from right to left, dropping any label that would run into
 * the label kept to its right.
 */
fun fitMonthLabels(
    labels: List<Int?>, pitch: Float, minGap: Float,
    widthOf: (Int) -> Float,
): List<Int?> {
    val fitted = MutableList<Int?>(labels.size) { null }
    var rightEdge = Float.POSITIVE_INFINITY
    // rightEdge starts at infinity, so the rightmost label is always kept. After that, each kept
    // label's x becomes the limit for the labels to its left.
    for (i in labels.indices.reversed()) {
        val month = labels[i] ?: continue
        val x = i * pitch
        // Example with pitch 13 and minGap 3. A 20-px label at column 20 (x = 260) is kept. A
        // 30-px label at column 18 (x = 234) needs 30 + 234 + 3 = 267 > 260, so it is dropped.
        if (widthOf(month) + x + minGap <= rightEdge) {
            fitted[i] = month
            rightEdge = x
        }
    }
    return fitted
}

/**
 * English month names use a fixed English locale, so the device locale does not affect them.
 */
private fun monthName(m: Int): String = if (L10n.isZh()) "${m}月"
else Month.of(m).getDisplayName(TextStyle.SHORT, Locale.ENGLISH)

/**
 * Only Monday, Wednesday and Friday rows are labelled. The others get empty text so the rows stay
 * the same height.
 */
private fun weekdayName(d: Int): String = when (d) {
    0 -> if (L10n.isZh()) "一" else "Mon"
    2 -> if (L10n.isZh()) "三" else "Wed"
    4 -> if (L10n.isZh()) "五" else "Fri"
    else -> ""
}

/**
 * Each engine has one colour for the light palette and one for the dark palette. The when is
 * exhaustive, so adding an engine also needs branches here, in engineLabel and in shortLabel.
 */
private fun engineColor(engine: UsageHeatmapEngine, dark: Boolean): Color = when (engine) {
    UsageHeatmapEngine.CC -> Color(if (dark) 0xFFE9967C else 0xFFCE6C4C)
    UsageHeatmapEngine.CODEX -> Color(if (dark) 0xFFA1ACFF else 0xFF3338FF)
    UsageHeatmapEngine.GROK -> Color(if (dark) 0xFFB3B7C0 else 0xFF565960)
    UsageHeatmapEngine.CURSOR -> Color(if (dark) 0xFFEDECEC else 0xFF26251E)
    UsageHeatmapEngine.KIMI -> Color(if (dark) 0xFF54BAFF else 0xFF1374D1)
    UsageHeatmapEngine.DSH -> Color(if (dark) 0xFF7188FF else 0xFF4D6BFE)
    UsageHeatmapEngine.PI -> Color(if (dark) 0xFFF1BE58 else 0xFFA47109)
}

/**
 * Full names for the chips and the split line. Four come from L10n, and three are fixed strings
 * that are not translated.
 */
private fun engineLabel(engine: UsageHeatmapEngine): String = when (engine) {
    UsageHeatmapEngine.CC -> L10n.usageEngineCC
    UsageHeatmapEngine.CODEX -> L10n.usageEngineCodex
    UsageHeatmapEngine.GROK -> L10n.usageEngineGrok
    UsageHeatmapEngine.CURSOR -> L10n.usageEngineCursor
    UsageHeatmapEngine.KIMI -> "Kimi Code"
    UsageHeatmapEngine.DSH -> "DeepSeek Harness"
    UsageHeatmapEngine.PI -> "Pi"
}

/**
 * Names used in the detail line for a selected day.
 */
private fun shortLabel(engine: UsageHeatmapEngine): String = when (engine) {
    UsageHeatmapEngine.CC -> "CC"
    UsageHeatmapEngine.CODEX -> "Codex"
    UsageHeatmapEngine.GROK -> "Grok"
    UsageHeatmapEngine.CURSOR -> "Cursor"
    UsageHeatmapEngine.KIMI -> "Kimi Code"
    UsageHeatmapEngine.DSH -> "DeepSeek Harness"
    UsageHeatmapEngine.PI -> "Pi"
}

/** Fill color for a heat level; -1 marks padding cells outside the range. */
private fun heatColor(level: Int, empty: Color): Color = when (level) {
    -1 -> Color.Transparent
    0 -> empty
    // Levels 1 to 3 use the same colour with increasing alpha. Level 4 and above draw it fully
    // opaque.
    1 -> Color(0xFF007AFF).copy(alpha = 0.25f)
    2 -> Color(0xFF007AFF).copy(alpha = 0.45f)
    3 -> Color(0xFF007AFF).copy(alpha = 0.70f)
    else -> Color(0xFF007AFF)
}

// MARK: - Formatters

fun formatDuration(seconds: Int): String = when {
    // Examples: 59 gives "59s", 125 gives "2m" (leftover seconds dropped), and 3725 gives "1h 2m".
    seconds < 60 -> "${seconds}s"
    seconds < 3600 -> "${seconds / 60}m"
    else -> "${seconds / 3600}h ${seconds % 3600 / 60}m"
}

/**
 * Rounds half up after scaling, so 0.125 gives "13%".
 */
private fun percent(v: Double): String = "${(v * 100).roundToInt()}%"

@Composable
fun AccountPageSectionHeader(title: String) {
    // Uppercases with Locale.ROOT, so the casing does not depend on the device locale.
    Text(
        text = title.uppercase(Locale.ROOT),
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp),
        color = QuanemexColors.textTertiary,
        fontSize = 10.sp,
        letterSpacing = 1.2.sp,
        textAlign = TextAlign.Center,
    )
}
