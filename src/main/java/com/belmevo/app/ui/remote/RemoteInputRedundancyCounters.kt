/*
 * Keeps atomic tallies of fast input copies sent and abandoned; snapshot reads the two counters
 * one after the other into a diagnostics value.
 */
package com.belmevo.app.ui.remote

import java.util.concurrent.atomic.AtomicInteger

internal class RemoteInputRedundancyCounters {
    val sent = AtomicInteger()
    val abandoned = AtomicInteger()

    fun snapshot(): RemoteInputRedundancyDiagnostics = RemoteInputRedundancyDiagnostics(
        fastCopiesSent = sent.get(),
        fastCopiesAbandoned = abandoned.get(),
    )
}
