package com.belmevo.app.ui.dsh

import com.belmevo.app.util.L10n

/**
 * Gives the Chinese text when L10n reports Chinese, and the English text in every other case.
 */
fun copy(zh: String, en: String): String = if (L10n.isZh()) zh else en
