/*
 * Forwards the language string to L10n.setLanguage and returns its result.
 */
package com.belmevo.app

import com.belmevo.app.util.L10n

internal fun applyAppLanguage(language: String) = L10n.setLanguage(language)
