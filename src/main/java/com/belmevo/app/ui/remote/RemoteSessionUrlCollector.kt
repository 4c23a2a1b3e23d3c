/*
 * Collects URL strings from a flow and opens each one with an ACTION_VIEW intent through the given
 * context.
 */
package com.belmevo.app.ui.remote

import android.content.Context
import android.content.Intent

import androidx.core.net.toUri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteSessionUrlCollector(
    private val scope: CoroutineScope,
    private val context: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // runCatching swallows any failure, such as no activity handling the URI, so one bad URL
        // does not stop collection.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, value.toUri())) }
    }
}
