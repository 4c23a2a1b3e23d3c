package com.belmevo.app.data.media

/**
 * Sealed, so a when over these cases can be exhaustive without an else branch.
 */
internal sealed class MediaRenewalException(message: String) : Exception(message) {
    /** The requested media object no longer exists. */
    class ObjectGone : MediaRenewalException("media object gone")
    /** Renewing the media failed. */
    class RenewalFailed : MediaRenewalException("media renewal failed")
    /** Media request answered with the given HTTP status code. */
    class HttpStatus(val code: Int) : MediaRenewalException("media HTTP $code")
}
