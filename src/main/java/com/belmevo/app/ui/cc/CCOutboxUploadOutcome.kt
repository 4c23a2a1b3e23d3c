package com.belmevo.app.ui.cc

/**
 * Result of a record's attachment upload. Only Uploaded carries items, and only Failed carries a
 * reason.
 */
sealed interface CCOutboxUploadOutcome {
    data class Uploaded(val items: List<CCOutboxUploaded>) : CCOutboxUploadOutcome
    data class Failed(val reason: CCOutboxFailureReason) : CCOutboxUploadOutcome
    /** The record left the queue (dismissed) before its upload finished. */
    data object Abandoned : CCOutboxUploadOutcome
    /** Offline during upload: pause here, leaving attempts and blobs untouched. */
    data object Waiting : CCOutboxUploadOutcome
}
