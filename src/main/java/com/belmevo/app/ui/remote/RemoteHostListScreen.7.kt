/*
 * Describes one remote host as a list row and adds a single lazy-list item that lays out a
 * multi-pane shell from filters, host rows, event rows and an optional detail row. The caller owns
 * the selected row id and the selected filter. The shell receives both and reports changes back
 * through onRowSelected and selectedFilterChanged.
 */
package com.belmevo.app.ui.remote

// Left out of the build (build/pending.txt): a second, adaptive three-pane design of the host
// list, built on RemoteEventFilter, RemoteEventRow, RemoteHostActions, RemoteHostCapabilities,
// RemoteHostConnectivity, RemoteHostRouting and AdaptiveRemoteHostListShell, which exist nowhere
// and which nothing calls. The host list that is built is RemoteHostListScreen.kt.

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Holds the values one host row shows. Being a data class, two rows with equal fields compare
 * equal, and copy() can change one field while keeping the rest. recentTitle is nullable, so the
 * row must handle a host with no recent title.
 */
data class RemoteHostListRow(
    val hostId: String,
    val name: String,
    val platform: String,
    val capabilities: RemoteHostCapabilities,
    val status: String,
    val connectivity: RemoteHostConnectivity,
    val routing: RemoteHostRouting,
    val pendingCount: Int,
    val recentTitle: String?,
    val hasDiscardedTurn: Boolean,
    val canRemove: Boolean
)

/**
 * Adds exactly one item whatever the sizes of the lists, so empty panes still produce the shell.
 * Every host row lives inside that one item, so the list does not load rows one by one.
 */
fun LazyListScope.remoteAdaptiveListItems(
    leftPane: List<RemoteEventFilter>,
    centerPane: List<RemoteHostListRow>,
    rightPane: List<RemoteEventRow>,
    detailPane: RemoteHostListRow?,
    selectedRowId: String,
    selectedFilter: RemoteEventFilter,
    onRowSelected: (String) -> Unit,
    selectedFilterChanged: (RemoteEventFilter) -> Unit,
    hostActions: RemoteHostActions,
) {
    /**
     * The item has no key, so the list identifies it by its position.
     */
    item {
        AdaptiveRemoteHostListShell(
            leftPane = leftPane,
            centerPane = centerPane,
            rightPane = rightPane,
            detailPane = detailPane,
            selectedRowId = selectedRowId,
            selectedFilter = selectedFilter,
            onRowSelected = onRowSelected,
            selectedFilterChanged = selectedFilterChanged,
            hostActions = hostActions,
        )
    }
}

/**
 * Formats as unpadded month/day plus 24-hour time, so March 5 at 2:07 pm becomes "3/5 14:07".
 * Locale.ROOT keeps that output the same whatever the device locale is.
 */
private val remoteHostTestTimeFormatter = DateTimeFormatter.ofPattern("M/d HH:mm", Locale.ROOT)
