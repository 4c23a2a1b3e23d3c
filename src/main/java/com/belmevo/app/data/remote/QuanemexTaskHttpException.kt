/*
 * Reports an HTTP failure by status, with message "HTTP " then status.
 */
package com.belmevo.app.data.remote

class QuanemexTaskHttpException(val status: Int) : Exception("HTTP $status")
