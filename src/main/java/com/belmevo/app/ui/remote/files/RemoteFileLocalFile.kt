/*
 * Adapts a java.io.File to the local source interface. Name, type, size and modification time are
 * read once at construction, and directories report size 0. stat reads these values again after
 * checking that the file exists and is readable. children lists the directory, drops symbolic
 * links and sorts the rest by name.
 */
package com.belmevo.app.ui.remote.files

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files

internal class RemoteFileLocalFile(
    val file: File,
) : RemoteFileLocalSource {
    override val name = file.name
    override val isDirectory = file.isDirectory
    override val size = if (file.isFile) file.length() else 0L
    override val modifiedMs = file.lastModified()
    override val displayPath = file.absolutePath

    override fun stat(): RemoteFileLocalStat {
        if (!file.exists()) throw FileNotFoundException("missing")
        if (!file.canRead()) throw SecurityException("unreadable")
        return RemoteFileLocalStat(if (file.isFile) file.length() else 0L, file.lastModified())
    }

    override fun open(): InputStream = FileInputStream(file)

    /**
     * A null listing, such as for a non-directory or an I/O error, becomes an IOException.
     */
    override fun children(): List<RemoteFileLocalSource> =
        (file.listFiles() ?: throw IOException("unreadable"))
            .filter { !Files.isSymbolicLink(it.toPath()) }
            .sortedBy { it.name }
            .map(::RemoteFileLocalFile)

    /**
     * Staging uses the file in place, so it is kept after transfer.
     */
    override fun stage(): RemoteFileTransferSource? =
        RemoteFileTransferSource(file, file.name, removeAfterTransfer = false)
}
