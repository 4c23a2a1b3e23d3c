/*
 * Next move after an upload failure: retry after backoff, wait, or fail.
 */
package com.belmevo.app.ui.cc

sealed interface CCOutboxStep {
    data class Retry(val afterMs: Long) : CCOutboxStep
    data object Wait : CCOutboxStep
    data class Fail(val reason: CCOutboxFailureReason) : CCOutboxStep
}
