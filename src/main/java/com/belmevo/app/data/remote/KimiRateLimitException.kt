/*
 * A rate-limit failure keeping the raw retry-after value, which may be null.
 */
package com.belmevo.app.data.remote

class KimiRateLimitException(val retryAfter: String?) : Exception("kimi_rate_limited")
