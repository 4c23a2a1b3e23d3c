/*
 * Holds the bottom tab screens in the order Home, Chat, Settings.
 */
@file:JvmName("ScreenKt")

package com.belmevo.app.ui.navigation

val bottomTabs: List<Screen> = listOf(Screen.Home, Screen.Chat, Screen.Settings)
