/*
 * Holds an email together with a boolean flag named already.
 */
package com.belmevo.app.data.remote

data class RingPreorderResult(val already: Boolean, val email: String)
