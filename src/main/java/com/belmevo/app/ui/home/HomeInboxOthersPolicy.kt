/*
 * Turns the home session cards into titled inbox sections, picking a layout by engine name. Codex
 * uses its sidebar split into pinned, folder and archived sections; cursor groups the separately
 * passed cursor sessions; grokbuild groups Grok sessions by project; any other engine groups the
 * cards by session folder. In the cursor and grokbuild branches each row is matched back to a card
 * by key, and a card is built from the row only when no card matches. The current session is
 * dropped before grouping in the cursor, default and Grok fallback paths.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.makeSessionFolderGroups
import com.belmevo.app.ui.codex.makeCodexSidebarSections
import com.belmevo.app.ui.cursor.CursorSession
import com.belmevo.app.ui.cursor.CursorSidebarPolicy
import com.belmevo.app.ui.grok.GrokSessionPickerPolicy
import com.belmevo.app.util.L10n

object HomeInboxOthersPolicy {
    fun sections(
        engine: String,
        cards: List<CCSession>,
        currentId: String,
        offline: Boolean,
        grokSessions: List<QuanemexCloudAPI.GrokSession>,
        cursorSessions: List<CursorSession>,
    ): List<HomeInboxSection> = if (engine == "codex") {
        val sidebar = makeCodexSidebarSections(cards, currentId)
        // Pinned comes first and archived last, each added only when non-empty, while every folder
        // section is added as returned, even an empty one.
        buildList {
            if (sidebar.pinned.isNotEmpty()) add(HomeInboxSection(L10n.codexPinned, sidebar.pinned))
            sidebar.folders.forEach { add(HomeInboxSection(it.title, it.sessions)) }
            if (sidebar.archived.isNotEmpty()) add(HomeInboxSection(L10n.codexArchived, sidebar.archived))
        }
    } else if (engine == "cursor") {
        // Rows come from cursorSessions rather than cards, so a cursor session with no card of the
        // same key still shows, converted from its row.
        CursorSidebarPolicy.sections(cursorSessions.filterNot { it.id == currentId }).map {
            HomeInboxSection(it.title, it.rows.map { row -> cards.firstOrNull { it.key == row.id } ?: row.toHomeCard() })
        }
    } else if (engine == "grokbuild") {
        // Without Grok sessions from the server, build them from the known cards.
        val sessions = grokSessions.ifEmpty {
            // The fallback also drops the current session, and its presence is fixed as "idle".
            cards.filterNot { it.key == currentId }.map {
                QuanemexCloudAPI.GrokSession(
                    key = it.key,
                    displayName = it.displayName,
                    status = it.status,
                    cwd = it.cwd,
                    presence = "idle",
                    updatedAt = it.updatedAt,
                )
            }
        }
        GrokSessionPickerPolicy.makeFolderGroups(sessions, currentId, offline).map {
            // Alive rows are listed before dead ones, and a blank project falls back to the
            // localized Grok folder label.
            HomeInboxSection(it.project.ifEmpty { L10n.grokProjectFolder }, (it.alive + it.dead).map { row -> cards.firstOrNull { it.key == row.key } ?: row.toHomeCard() })
        }
    } else {
        makeSessionFolderGroups(cards.filterNot { it.key == currentId }, false, currentId, offline).map {
            // An empty project path is titled "/", with alive sessions ahead of dead ones in each
            // section.
            HomeInboxSection(it.project.ifEmpty { "/" }, it.alive + it.dead)
        }
    }
}
