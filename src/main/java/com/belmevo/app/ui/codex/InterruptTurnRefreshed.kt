/*
 * Refreshes observation now, then suspends until the revision flow emits a value above the given
 * revision.
 */
package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.first

private suspend fun CodexSessionViewModel.refreshedRevision(id: String, revision: Long): Long {
    refreshObservationNow(id)
    return observationRevision.first { it > revision }
}
