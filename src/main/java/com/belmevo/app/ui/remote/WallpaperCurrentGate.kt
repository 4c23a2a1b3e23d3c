/*
 * Gives a callback that checks whether the session is still current each time it is invoked.
 */
package com.belmevo.app.ui.remote

fun wallpaperCurrentGate(session: RemoteMediaSession): (() -> Boolean) = session::current
