/*
 * An exception with no fields, so only its type carries meaning.
 */
package com.belmevo.app.data.remote

class MfaSignInRequiredException() : Exception("")
