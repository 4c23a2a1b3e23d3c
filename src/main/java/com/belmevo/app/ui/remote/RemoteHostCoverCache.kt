/*
 * Stores per-host cover JPEG bytes in a cache folder, naming each file by a SHA-256 hash of host
 * id and sha. store writes to a temp file and then moves it into place. A pointer file records
 * which host and sha homePreviewJpeg reads back through image.
 */
package com.belmevo.app.ui.remote

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class RemoteHostCoverCache(private val folder: File) {
    constructor(context: Context) : this(File(context.cacheDir, "remote-host-covers").apply { mkdirs() })

    /**
     * Only files of 1 to 96064 bytes are read; a read failure gives null.
     */
    fun image(hostId: String, sha: String?): ByteArray? = File(folder, fileName(hostId, sha)).takeIf {
        it.isFile && it.length() in 1L..96_064L
    }?.runCatching { readBytes() }?.getOrNull()

    @Throws(IOException::class)
    fun store(data: ByteArray, hostId: String, sha: String?) {
        // The temp file sits in the same folder as the target. After a successful move, the
        // finally delete finds nothing left to remove.
        folder.mkdirs(); val temp = File.createTempFile("cover-", ".tmp", folder)
        try {
            temp.writeBytes(data)
            Files.move(temp.toPath(), File(folder, fileName(hostId, sha)).toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally { temp.delete() }
    }

    fun rememberHomeCover(hostId: String, sha: String?) {
        folder.mkdirs()
        // The first line holds hostId and the second holds sha, written empty when sha is null.
        File(folder, "home-pointer.txt").writeText(listOf(hostId, sha.orEmpty()).joinToString("\n"))
    }

    fun homePreviewJpeg(): ByteArray? {
        val lines = runCatching { File(folder, "home-pointer.txt").readText() }.getOrNull()?.split('\n') ?: return null
        val hostId = lines.firstOrNull().orEmpty()
        if (hostId.isEmpty()) return null
        // A blank second line maps back to null, matching the file name that store used with a
        // null sha.
        return image(hostId, lines.getOrNull(1)?.ifBlank { null })
    }

    /**
     * This removes only the entry stored with a null sha; covers saved with a sha remain.
     */
    fun remove(hostId: String) { File(folder, fileName(hostId, null)).delete() }
    fun wipe() { folder.deleteRecursively(); folder.mkdirs() }

    private fun fileName(hostId: String, sha: String?): String {
        // The hashed text is "hostId|sha", so ("h", null) and ("h", "") give the same name.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$hostId|${sha.orEmpty()}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "$digest.jpg"
    }
}
