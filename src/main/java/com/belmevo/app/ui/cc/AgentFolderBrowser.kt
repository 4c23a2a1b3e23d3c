/*
 * Shows a bottom sheet in which the user walks a directory tree served by a suspend lister and
 * picks one folder, either from recent working directories or from the folder currently shown.
 * AgentFolderBrowser holds the UI state and hands every load to navigateFolder. navigateFolder
 * shows any cached listing at once, fetches a fresh one in a coroutine and writes the result back
 * through the same state holders. A generation counter and the isCurrent callback stop late
 * responses from replacing newer ones or from updating a sheet that is no longer current. Picking
 * goes through pickFolder, which reports the path only while isCurrent holds and dismisses the
 * sheet either way.
 */
package com.belmevo.app.ui.cc

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.session.SessionSwitcherHeader
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Listings are cached by path for as long as this composition lives, and the home request (null
 * path) is stored under the empty key. The cache is never cleared, so revisiting a folder shows
 * its old contents at once while a refresh runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentFolderBrowser(
    engine: String,
    recentCwds: List<String>,
    listDir: suspend (String?) -> QuanemexCloudAPI.CCDirListing,
    isCurrent: () -> Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
) {
    val recents = remember(recentCwds) { AgentFolderBrowserPolicy.visibleRecents(recentCwds) }
    val cache = remember { mutableMapOf<String, QuanemexCloudAPI.CCDirListing>() }
    val scope = rememberCoroutineScope()
    // Bumped on every navigation so that responses to older requests are ignored.
    val generation = remember { mutableIntStateOf(0) }
    // requested is the last path asked for, so Retry reloads that path rather than whatever
    // listing is still shown; null means the home folder.
    val requestedState = remember { mutableStateOf<String?>(null) }
    var requested by requestedState
    val listingState = remember { mutableStateOf<QuanemexCloudAPI.CCDirListing?>(null) }
    var listing by listingState
    val homeState = remember { mutableStateOf<String?>(null) }
    var home by homeState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // The state holders are passed instead of their values so the launched coroutine can write
    // results back into this composition after the call has returned.
    fun navigate(path: String?) = navigateFolder(
        cache, scope, generation, requestedState, listingState, loadingState, errorState,
        listDir, isCurrent, recents, homeState, path,
    )

    fun pick(path: String) = pickFolder(isCurrent, onPick, onDismiss, path)

    // Keyed on Unit, so only the first composition loads the home folder; later loads come from
    // breadcrumbs, folder rows and Retry.
    LaunchedEffect(Unit) { navigate(null) }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheetState,
        containerColor = QuanemexColors.background,
    ) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f)) {
            // An explicit title wins; otherwise engine "codex" gets the Codex label and any other
            // engine string gets the Claude Code label.
            SessionSwitcherHeader(title ?: if (engine == "codex") {
                if (L10n.isZh()) "新建 Codex 会话" else "New Codex session"
            } else if (L10n.isZh()) "新建 Claude Code 会话" else "New Claude Code session", onDismiss)
            // The banner shows only while error holds text; navigateFolder clears it at the start
            // of every navigation and sets it from the policy's banner choice.
            error?.let {
                Row(Modifier.fillMaxWidth().background(QuanemexColors.error.copy(alpha = 0.08f)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = QuanemexColors.error, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { navigate(requested) }) { Text(if (L10n.isZh()) "重试" else "Retry") }
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // This is the path of the listing on screen, or an empty string before the first
                // load finishes. Breadcrumbs, the title and the atHome check all derive from it
                // together with home.
                val homePath = listing?.path.orEmpty()
                val atHome = AgentFolderBrowserPolicy.isHome(home, homePath)
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)) {
                    item {
                        val crumbs = AgentFolderBrowserPolicy.breadcrumbs(homePath, home)
                        if (crumbs.isNotEmpty()) {
                            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                                crumbs.forEachIndexed { index, crumb ->
                                    if (index > 0) Text("/", Modifier.padding(horizontal = 6.dp), color = QuanemexColors.textTertiary.copy(alpha = 0.6f), fontSize = 13.sp)
                                    Text(crumb.label ?: L10n.ccHomeFolder, Modifier.clickable { navigate(crumb.path) }, color = QuanemexColors.textTertiary, fontSize = 13.sp)
                                }
                            }
                        }
                        Text(
                            AgentFolderBrowserPolicy.title(homePath, home) ?: L10n.ccHomeFolder,
                            Modifier.padding(top = 4.dp), color = QuanemexColors.textPrimary,
                            fontSize = 24.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (AgentFolderBrowserPolicy.showRecentProjects(atHome, recents.size)) {
                        item { SectionLabel(if (L10n.isZh()) "最近项目" else "RECENT PROJECTS") }
                        val labels = AgentFolderBrowserPolicy.recentLabels(recents, home)
                        // Keys are prefixed with "recent:" so that a recent path also listed as a
                        // folder entry in the same LazyColumn does not produce a duplicate key.
                        items(recents.zip(labels), key = { "recent:" + it.first }) { (cwd, label) ->
                            FolderRow(LucideIcons.Folder, label.title, label.subtitle, chevron = false) { pick(cwd) }
                        }
                    }
                    item { SectionLabel(if (L10n.isZh()) "文件夹" else "FOLDERS") }
                    // Tapping an entry only navigates into it; picking happens through the bottom
                    // button or a recent row.
                    items(listing?.entries ?: emptyList(), key = { it.path }) { entry ->
                        FolderRow(LucideIcons.Folder, entry.name, null) { navigate(entry.path) }
                    }
                    // The empty hint needs a loaded listing, no load in flight and zero entries,
                    // so it does not flash while a cached listing is being refreshed.
                    if (AgentFolderBrowserPolicy.showEmptyFolder(listing != null && !loading, atHome, listing?.entries?.isEmpty() == true)) {
                        item { Text(if (L10n.isZh()) "空文件夹" else "This folder is empty", color = QuanemexColors.textTertiary, fontSize = 13.sp) }
                    }
                }
                // The spinner covers only the very first load; once any listing exists, it stays
                // visible during later loads.
                if (loading && listing == null) CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            HorizontalDivider(color = QuanemexColors.divider, thickness = 0.5.dp)
            Column(Modifier.fillMaxWidth().padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Blank paths count as absent, matching the button below, which stays disabled
                // until the shown listing has a non-blank path.
                val shownPath = listing?.path?.takeIf { it.isNotBlank() }
                if (shownPath != null) Text(
                    AgentFolderBrowserPolicy.abbreviate(shownPath, home),
                    Modifier.padding(bottom = 10.dp), color = QuanemexColors.textTertiary,
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.StartEllipsis,
                )
                Button(
                    onClick = { listing?.path?.let { pick(it) } }, enabled = !listing?.path.isNullOrBlank(),
                    shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent, contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) { Text(if (L10n.isZh()) "使用此文件夹" else "Use this folder") }
            }
        }
    }
}

@Composable private fun SectionLabel(text: String) {
    Text(text, Modifier.padding(start = 0.dp, top = 26.dp, end = 0.dp, bottom = 6.dp), color = QuanemexColors.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp)
}

/**
 * Used for both recents and folder entries; the chevron marks rows that navigate deeper and is
 * turned off for recents, which pick directly.
 */
@Composable internal fun FolderRow(
    icon: ImageVector, title: String, subtitle: String?, chevron: Boolean = true, onClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // Rows with a subtitle get 10dp of vertical padding instead of 13dp so the two-line row
        // grows less; heightIn keeps every row at least 48dp tall.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(vertical = if (subtitle == null) 13.dp else 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(18.dp), tint = QuanemexColors.textTertiary)
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Text(title, color = QuanemexColors.textPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                // StartEllipsis trims the front of a long subtitle so that its end stays visible.
                if (!subtitle.isNullOrEmpty()) Text(subtitle, Modifier.padding(top = 3.dp), color = QuanemexColors.textTertiary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.StartEllipsis)
            }
            if (chevron) Icon(LucideIcons.ChevronRight, null, Modifier.size(12.dp), tint = QuanemexColors.textTertiary.copy(alpha = 0.7f))
        }
        // The 32dp inset equals the 18dp icon plus the 14dp text padding, so the divider starts
        // under the title text and not under the icon.
        HorizontalDivider(Modifier.padding(start = 32.dp), color = QuanemexColors.divider, thickness = 0.5.dp)
    }
}

/**
 * Each call starts a new load and supersedes the earlier ones. Callers pass the same holders every
 * time so that all loads share one generation counter and one cache.
 */
internal fun navigateFolder(
    cache: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    scope: CoroutineScope,
    generation: MutableIntState,
    requestedState: MutableState<String?>,
    listingState: MutableState<QuanemexCloudAPI.CCDirListing?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    listDir: suspend (String?) -> QuanemexCloudAPI.CCDirListing,
    isCurrent: () -> Boolean,
    recents: List<String>,
    homeState: MutableState<String?>,
    path: String?,
) {
    var requested by requestedState
    var listing by listingState
    var loading by loadingState
    var error by errorState
    var home by homeState
    // Example: if generation is 3, this call takes token 4, and a late response from the earlier
    // call carrying token 3 then fails the checks below.
    val token = generation.intValue + 1
    generation.intValue = token
    requested = path
    // A cache hit replaces the listing at once; on a miss, the previous folder stays on screen
    // until the fetch returns.
    val cached = cache[path ?: ""]
    if (cached != null) listing = cached
    loading = true
    error = null
    scope.launch {
        try {
            val loaded = listDir(path)
            // Returning here also skips caching, so a superseded or no-longer-current response
            // leaves no trace.
            if (token != generation.intValue || !isCurrent()) return@launch
            cache[path ?: ""] = loaded
            listing = loaded
            // home is set only from a successful null-path load and only once, so later
            // navigations never change which folder counts as home.
            if (home == null && path == null) home = loaded.path
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            if (token == generation.intValue && isCurrent()) {
                // The banner choice depends on whether a cached listing existed for this path,
                // whether any listing is on screen, how many recents there are, and whether the
                // shown listing belongs to the request. A null request with a listing shown counts
                // as a match.
                val banner = AgentFolderBrowserPolicy.banner(
                    cached != null,
                    cached != null,
                    listing != null,
                    recents.size,
                    listing != null && (path == null || path == listing?.path),
                )
                // Banner.None sets error to null, so some failures show no message at all.
                error = when (banner) {
                    AgentFolderBrowserPolicy.Banner.None -> null
                    AgentFolderBrowserPolicy.Banner.CannotOpenFolder -> L10n.ccCannotOpenFolder
                    AgentFolderBrowserPolicy.Banner.BridgeOffline -> L10n.ccBridgeOfflineHint
                }
            }
        } finally {
            // Only the newest load clears loading; otherwise a stale load finishing late would end
            // the loading state while the current request is still running.
            if (token == generation.intValue) loading = false
        }
    }
}

/**
 * onDismiss runs even when isCurrent is false, so the sheet still closes but reports no pick from
 * a browser that is no longer current.
 */
internal fun pickFolder(isCurrent: () -> Boolean, onPick: (String) -> Unit, onDismiss: () -> Unit, path: String) {
    if (isCurrent()) onPick(path)
    onDismiss()
}
