/*
 * Plain value pair of fast-copy counts, as filled in by the counters' snapshot.
 */
package com.belmevo.app.ui.remote

data class RemoteInputRedundancyDiagnostics(
    val fastCopiesSent: Int,
    val fastCopiesAbandoned: Int,
)
