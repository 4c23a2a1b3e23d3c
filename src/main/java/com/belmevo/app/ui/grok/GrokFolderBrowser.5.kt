package com.belmevo.app.ui.grok

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
private fun LazyItemScope.ShowAllToggle(showAll: MutableState<Boolean>) {
    // The label below reads the same state, so the text switches with each tap.
    TextButton(onClick = { showAll.value = !showAll.value }) {
        Text(
            if (showAll.value) L10n.grokShowFewerProjects else L10n.grokShowAllProjects,
            color = QuanemexColors.textPrimary,
        )
    }
}

@Composable
private fun EmptyProjectsMessage(searchText: MutableState<String>) {
    // Only a fully empty search counts as no filter. Any typed text, even spaces, shows the
    // no-match message instead.
    Text(
        if (searchText.value.isEmpty()) L10n.grokNoRecentProjects else L10n.grokNoMatchingProjects,
        modifier = Modifier.padding(vertical = 12.dp),
        color = QuanemexColors.textSecondary,
        fontSize = 14.sp,
    )
}

@Composable
private fun BrowseFoldersItem(
    browserExpanded: MutableState<Boolean>,
    currentPath: MutableState<String>,
    snapshot: MutableState<GrokProjectSnapshot>,
    homeDir: String,
    navigate: (String) -> Unit,
) {
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable {
                // The flag is flipped before the check below, so the check sees the new value.
                // Navigation only happens when opening, and only if no folder has been shown yet,
                // so closing and reopening keeps the current folder.
                browserExpanded.value = !browserExpanded.value
                // On first open, start at the last browsed folder, falling back to the home directory
                if (browserExpanded.value && currentPath.value.isEmpty()) {
                    navigate(snapshot.value.lastBrowsed ?: homeDir)
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            LucideIcons.folder,
            contentDescription = null,
            tint = QuanemexColors.textSecondary,
        )
        // The weight takes the leftover width, which pushes the chevron to the row's end edge.
        Text(
            L10n.grokBrowseFolders,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            color = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        // The chevron has no description because the row's text already labels it. It points up
        // while the browser is open.
        Icon(
            if (browserExpanded.value) LucideIcons.chevronUp else LucideIcons.chevronDown,
            contentDescription = null,
        )
    }
}
