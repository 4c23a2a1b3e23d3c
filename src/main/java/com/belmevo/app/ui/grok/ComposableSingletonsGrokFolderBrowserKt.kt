package com.belmevo.app.ui.grok

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Stateless composable content reused by the Grok folder browser.
object `ComposableSingletons$GrokFolderBrowser` {
	// Close icon of the browser header.
	internal val cancelIcon: @Composable () -> Unit = {
		Icon(
			LucideIcons.X,
			contentDescription = L10n.cancel,
			tint = QuanemexColors.TextSecondary,
		)
	}

	// Placeholder of the project search field.
	internal val searchPlaceholder: @Composable () -> Unit = {
		Text(L10n.grokSearchProjects, fontSize = 15.sp)
	}

	// Leading icon of the project search field.
	internal val searchIcon: @Composable () -> Unit = {
		Icon(LucideIcons.Search, contentDescription = null)
	}

	// Clear button icon of the project search field.
	internal val clearSearchIcon: @Composable () -> Unit = {
		Icon(LucideIcons.X, contentDescription = L10n.grokClearSearch)
	}

	/**
	 * A lazy-list item that heads the pinned projects section, using the same section label as the
	 * recent projects header.
	 */
	internal val pinnedProjectsHeader: @Composable LazyItemScope.() -> Unit = {
		ProjectSectionLabel(L10n.grokPinnedProjects)
	}

	/**
	 * A lazy-list item that heads the recent projects section.
	 */
	internal val recentProjectsHeader: @Composable LazyItemScope.() -> Unit = {
		ProjectSectionLabel(L10n.grokRecentProjects)
	}

	// Loading indicator shown while projects are being fetched.
	internal val projectsLoadingItem: @Composable LazyItemScope.() -> Unit = {
		Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
			// Fixed at 22 dp and centered across the full row width.
			CircularProgressIndicator(
				Modifier.size(22.dp),
				color = QuanemexColors.TextSecondary,
			)
		}
	}

	/**
	 * This icon has a content description, unlike the search icon.
	 */
	internal val homeFolderIcon: @Composable () -> Unit = {
		Icon(LucideIcons.House, contentDescription = L10n.grokHomeFolder)
	}

	// Loading indicator shown while a folder's entries are being fetched.
	internal val folderLoadingItem: @Composable LazyItemScope.() -> Unit = {
		Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
			// Matches the project loading indicator above, but this copy is kept separate, so
			// restyling one leaves the other unchanged.
			CircularProgressIndicator(
				Modifier.size(22.dp),
				color = QuanemexColors.TextSecondary,
			)
		}
	}

	/**
	 * A lazy-list item holding only the empty-folder text, in the secondary color also used by the
	 * loading indicators.
	 */
	internal val emptyFolderItem: @Composable LazyItemScope.() -> Unit = {
		Text(
			L10n.grokEmptyFolder,
			color = QuanemexColors.TextSecondary,
			fontSize = 14.sp,
		)
	}

	// Label of the retry button.
	internal val retryText: @Composable RowScope.() -> Unit = {
		Text(L10n.grokRetry, color = QuanemexColors.TextPrimary)
	}
}
