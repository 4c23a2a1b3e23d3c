/*
 * Renders one row of the codex sidebar from a precomputed list of paint rows, choosing a section
 * label, folder header, session row or "show more" link by the row's kind. The class carries the
 * state those rows share: snapshot maps of collapsed folders and reveal pages, whose changes
 * trigger recomposition, the folder preferences, a session lookup by key and the key of a session
 * being changed. Content extends LazyItemScope, so it is called inside a lazy list's item block
 * with that item's index.
 */
package com.belmevo.app.ui.codex

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Holds no state of its own; every field is passed in, so the caller owns the maps, preferences
 * and mutation key that these rows read and hand on.
 */
internal class CodexSidebarItemContent(
        private val items: List<CodexSidebarPaintRow>,
        private val collapsedFolders: SnapshotStateMap<String, Boolean>,
        private val folderPrefs: SharedPreferences,
        private val sessionsByKey: Map<String, CCSession>,
        private val currentKey: String?,
        private val onPick: (String) -> Unit,
        private val handleAction: (CCSession, String) -> Unit,
        private val folderRevealPages: SnapshotStateMap<String, Int>,
        private val mutatingSessionKey: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an index past the end throws IndexOutOfBoundsException.
        val item = items[index]
        when (item.kind) {
            // The label comes from the row id. For example, "section-pinned" gives
            // L10n.codexPinned, and any id not listed here falls through to L10n.codexArchived.
            CodexSidebarPaintRow.Kind.SectionLabel ->
                CodexSectionLabel(
                        when (item.id) {
                            "section-folders" -> L10n.codexFolders
                            "section-current" -> L10n.codexCurrentSession
                            "section-pinned" -> L10n.codexPinned
                            else -> L10n.codexArchived
                        }
                )
            CodexSidebarPaintRow.Kind.FolderHeader ->
                    CodexFolderHeader(
                            title = item.folderTitle.orEmpty(),
                            count = item.folderCount,
                            collapsed = item.folderCollapsed,
                            onToggle = remember(item, collapsedFolders, folderPrefs) {
                                // The toggle action is remembered by row, collapsed map and
                                // preferences, so a recomposition with the same row hands the
                                // header the same action object.
                                CodexFolderToggleAction(
                                        row = item,
                                        collapsedFolders = collapsedFolders,
                                        folderRevealPages = folderRevealPages,
                                        folderPrefs = folderPrefs,
                                )
                            },
                    )
            // A session row whose key has no entry in sessionsByKey emits nothing, because the let
            // block never runs. Reading mutatingSessionKey.value here recomposes the row when that
            // key changes. Only the session whose key matches gets mutationPending set to true.
            CodexSidebarPaintRow.Kind.Session ->
                    sessionsByKey[item.sessionKey]
                            ?.let { session ->
                                CodexSessionRow(
                                        session = session,
                                        isActive = session.key == currentKey,
                                        onClick = onPick,
                                        onAction = handleAction,
                                        mutationPending =
                                                mutatingSessionKey.value == session.key,
                                )
                            }
            CodexSidebarPaintRow.Kind.ShowMore ->
                    Text(
                            text = L10n.codexShowMore,
                            modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                            onClick = remember(item) {
                                                // This action is remembered by the row alone and
                                                // shares folderRevealPages with the folder toggle
                                                // above.
                                                CodexFolderRevealAction(
                                                        row = item,
                                                        folderRevealPages = folderRevealPages,
                                                )
                                            },
                                    )
                                    .padding(vertical = 10.dp),
                            color = QuanemexColors.textTertiary,
                            fontSize = 15.sp,
                    )
        }
    }
}
