/*
 * Collects URL strings and launches an ACTION_VIEW intent for each through the given context.
 */
package com.belmevo.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Opens each emitted URL in a viewer activity, ignoring failures. */
private class OpenUrlCollector(
    private val scope: CoroutineScope,
    private val context: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // runCatching swallows parse or launch errors, such as no activity handling the URL, so
        // later URLs are still opened.
        runCatching { val i = Intent(Intent.ACTION_VIEW, Uri.parse(value)); context.startActivity(i) }
    }
}
