/*
 * Suspending effect that stores the language captured at construction in activity.prefs; the
 * supplied scope goes unused.
 */
package com.belmevo.app

import kotlinx.coroutines.CoroutineScope

internal class LanguageSaveEffect(
    private val activity: MainActivity,
    private val lang: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.prefs.setLanguage(lang)
    }
}
