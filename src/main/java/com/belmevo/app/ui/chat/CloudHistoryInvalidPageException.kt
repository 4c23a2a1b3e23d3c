package com.belmevo.app.ui.chat

/** A cloud history page that breaks the paging contract. */
class CloudHistoryInvalidPageException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause) {
    companion object {
        /**
         * Builds the message and throws only when valid is false.
         */
        fun require(valid: Boolean, message: () -> String) {
            if (!valid) throw CloudHistoryInvalidPageException(message())
        }
    }
}
