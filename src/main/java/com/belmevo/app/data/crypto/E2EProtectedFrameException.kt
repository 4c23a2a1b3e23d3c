/*
 * Exception type carrying a caller-supplied message about a protected frame.
 */
package com.belmevo.app.data.crypto

class E2EProtectedFrameException(message: String) : IllegalStateException(message)
