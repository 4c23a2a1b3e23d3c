package com.belmevo.app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** The file name a content provider shows for uri, or null when it gives none. */
fun queryDisplayName(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() } else null
    }
