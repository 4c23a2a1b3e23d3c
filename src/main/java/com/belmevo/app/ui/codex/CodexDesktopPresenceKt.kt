@file:JvmName("CodexDesktopPresenceKt")

package com.belmevo.app.ui.codex

/**
 * Derives desktop presence from the bridge state alone; [desktopAlive] is ignored.
 */
fun codexDesktopPresence(bridgeOnline: Boolean, desktopAlive: Boolean?): CodexDesktopPresence = if (bridgeOnline) CodexDesktopPresence.ONLINE else CodexDesktopPresence.OFFLINE

/**
 * Mac path availability follows the probe alone; [sessionLive] and [macPathFailed] are ignored.
 */
fun codexMacPathOnline(probeOnline: Boolean, sessionLive: Boolean, macPathFailed: Boolean): Boolean = probeOnline
