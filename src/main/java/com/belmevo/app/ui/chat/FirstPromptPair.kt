/*
 * Pairs a fresh value with a remembered one, fresh first.
 */
package com.belmevo.app.ui.chat

private fun firstPromptPair(
    fresh: String,
    remembered: String,
): Pair<String, String> = fresh to remembered
