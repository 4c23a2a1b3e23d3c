/*
 * Adapts the store's composerVoiceDraft call into a three-argument function and returns its
 * Boolean result as is.
 */
package com.belmevo.app.ui.kimi

internal class ComposerVoiceDraftFunction(
  private val store: KimiStore,
) : (String, String, String?) -> Boolean {
  override fun invoke(draft: String, value: String, expected: String?): Boolean =
                            store.composerVoiceDraft(draft, value, expected)
}
