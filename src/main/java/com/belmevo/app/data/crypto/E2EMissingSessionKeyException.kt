/*
 * Exception thrown when no content key exists for a session.
 */
package com.belmevo.app.data.crypto

internal class E2EMissingSessionKeyException(sessionId: String) :
    IllegalStateException("No CEK for session=$sessionId")
