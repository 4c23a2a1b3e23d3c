/*
 * Hands photo bytes to jpegFromPhoto, returning its nullable result unchanged.
 */
package com.belmevo.app.ui.chat

private fun ChatViewModel.jpegOfPhoto(bytes: ByteArray): ByteArray? = jpegFromPhoto(bytes)
