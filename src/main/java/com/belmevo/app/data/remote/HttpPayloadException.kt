/*
 * An IOException whose message is the code string, with an optional cause kept.
 */
package com.belmevo.app.data.remote

import java.io.IOException

class HttpPayloadException(val code: String, cause: Throwable? = null) : IOException(code, cause)
