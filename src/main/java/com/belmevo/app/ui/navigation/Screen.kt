/*
 * Defines the fixed set of app destinations, each pairing a route string with a display label and
 * an icon.
 */
package com.belmevo.app.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

import com.belmevo.app.ui.icons.LucideIcons

sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    data object Home : Screen("home", "Home", LucideIcons.house)

    data object Chat : Screen("chat", "Chat", LucideIcons.AutoMirrored.messageSquare)

    data object Settings : Screen("settings", "Settings", LucideIcons.settings)
}
