/*
 * Carries a failure code as its message, plus an optional delivery string.
 */
package com.belmevo.app.data.remote

class PiOperationException(val code: String, val delivery: String?) : Exception(code)
