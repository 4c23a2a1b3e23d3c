/*
 * Suspending wrapper that has the session view model resolve transcript media, passing the audio
 * flag through and returning a nullable string.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCMedia

private suspend fun resolveTranscriptMediaFor(
    model: CodexSessionViewModel,
    media: CCMedia,
    isAudio: Boolean,
): String? = model.resolveTranscriptMedia(media, isAudio)
