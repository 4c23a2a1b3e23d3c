package com.belmevo.app.ui.cc

/** What a record recovered from disk does next. See [CCOutboxRestorePolicy]. */
enum class CCOutboxRestoredState {
    /** Restore as failed. */
    Failed,

    /** The send may have reached the cloud; its outcome is unknown and it is not resent. */
    Unconfirmed,

    /** Restore into the offline wait for the computer. */
    Waiting,

    /** Restore unchanged; the record sends like any other. */
    Resume
}
