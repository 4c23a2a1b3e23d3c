/*
 * Adapts PiStore.composerVoiceDraft into a three-argument function that forwards scope, previous
 * transcript and transcript, and returns the store's Boolean result.
 */
package com.belmevo.app.ui.pi

internal class PiScreenComposerVoiceDraftRef(
    private val store: PiStore
) : (String, String, String?) -> Boolean {
    override fun invoke(
        controlScope: String,
        previousTranscript: String,
        transcript: String?
    ): Boolean =
        store.composerVoiceDraft(controlScope, previousTranscript, transcript)
}
