/*
 * Runs the single wallpaper exchange for the given cache binding.
 */
package com.belmevo.app.ui.remote

suspend fun RemoteMediaSession.runWallpaperEvents(
    binding: WallpaperCacheBinding,
) {
    readWallpaperEvents(binding)
}
