package com.belmevo.app.data.media

/**
 * The outcome of a media fetch: the value on success, otherwise the HTTP status code.
 */
sealed interface MediaFetchOutcome<out T> {
    data class Success<T>(val value: T) : MediaFetchOutcome<T>

    /**
     * Nothing lets one Status value serve as the outcome of any fetch type.
     */
    data class Status(val code: Int) : MediaFetchOutcome<Nothing>
}
