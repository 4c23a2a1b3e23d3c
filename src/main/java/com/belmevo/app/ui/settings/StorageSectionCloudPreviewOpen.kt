package com.belmevo.app.ui.settings

import androidx.compose.ui.platform.UriHandler

/**
 * Resolves an openable URL for the file and opens it; failures are captured in the result.
 */
internal suspend fun openCloudPreviewFile(
  uriHandler: UriHandler,
  openableUrl: suspend (String) -> String,
  file: CloudMediaItem,
): Result<Unit> = runCatching {
  // The stored URL is never opened directly; only the resolved one is.
  val url = openableUrl(file.url)
  uriHandler.openUri(url)
}
