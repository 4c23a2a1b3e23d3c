/*
 * Carries an STT failure code as both its field and its message.
 */
package com.belmevo.app.audio

internal class SttException(val code: String) : Exception(code)
