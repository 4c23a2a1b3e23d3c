/*
 * Reads all bytes behind a URI, closing the stream; null when none opens.
 */
package com.belmevo.app.ui.chat

import android.content.ContentResolver
import android.net.Uri

internal fun ContentResolver.readUriBytes(uri: Uri): ByteArray? =
    openInputStream(uri)?.use { it.readBytes() }
