/*
 * Turns a document-picker Uri into a RemoteFileLocalSource backed by DocumentFile. Name, size and
 * time are read once when a source is built, and stat reads them again on demand. Folders are
 * walked through children, which wraps each child the same way. stage makes a cache copy of a
 * single file for the older protocol.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/** Upload sources picked through the system document picker: one file, or a whole folder tree. */
object RemoteFileAndroidStorage {
    /**
     * A null DocumentFile becomes FileNotFoundException, so callers handle a bad pick the same way
     * as a vanished file.
     */
    fun source(context: Context, uri: Uri, tree: Boolean): RemoteFileLocalSource {
        val document = if (tree) DocumentFile.fromTreeUri(context, uri) else DocumentFile.fromSingleUri(context, uri)
        // The application context is kept, so a source holds no reference to a shorter-lived
        // context such as an Activity.
        return DocumentSource(context.applicationContext, document ?: throw FileNotFoundException("missing"))
    }

    private class DocumentSource(
        private val context: Context,
        private val document: DocumentFile,
    ) : RemoteFileLocalSource {
        override val name = document.name ?: "file"
        override val isDirectory = document.isDirectory
        /**
         * Directories report size 0; later changes to the document show only through stat.
         */
        override val size = if (document.isDirectory) 0L else document.length()
        override val modifiedMs = document.lastModified()
        override val displayPath: String = document.uri.toString()

        override fun stat(): RemoteFileLocalStat {
            // Checked in this order, so a missing document reports "missing" even when it is also
            // unreadable.
            if (!document.exists()) throw FileNotFoundException("missing")
            if (!document.canRead()) throw SecurityException("unreadable")
            return RemoteFileLocalStat(if (document.isDirectory) 0L else document.length(), document.lastModified())
        }

        /**
         * The resolver may return null, which is treated as a missing document.
         */
        override fun open(): InputStream =
            context.contentResolver.openInputStream(document.uri) ?: throw FileNotFoundException("missing")

        /** The older protocol sends plain files, so the document is copied into the cache first. */
        override fun stage(): RemoteFileTransferSource? {
            if (document.isDirectory) return null
            val directory = File(context.cacheDir, "remote-file-staging").apply { mkdirs() }
            // createTempFile picks a unique name, so several stagings can share the folder.
            val file = File.createTempFile("upload", ".part", directory)
            try {
                open().use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Throwable) {
                // On any failure the partial copy is deleted before the error is rethrown, so no
                // half-written file is left in the cache.
                file.delete()
                throw e
            }
            return RemoteFileTransferSource(file, name, removeAfterTransfer = true)
        }

        override fun children(): List<RemoteFileLocalSource> {
            if (!document.isDirectory) throw IOException("not_directory")
            // Null names sort as empty strings, giving a stable order for each listing.
            return document.listFiles().sortedBy { it.name.orEmpty() }.map { DocumentSource(context, it) }
        }
    }
}
