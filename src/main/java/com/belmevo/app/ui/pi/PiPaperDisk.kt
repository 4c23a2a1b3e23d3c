/*
 * Stores paper state as encrypted JSON files in no-backup storage. Each account gets a directory
 * named by the SHA-256 hex of the account, and each file is named by the hash of its device key,
 * with archive keys placed under a history subdirectory. Every public method is synchronized and
 * shares the retired set. remove marks an account as retired and deletes its directory, so later
 * writes are skipped until a read for that account clears the mark. Writes and reads swallow every
 * failure, and read returns null on any error.
 */
package com.belmevo.app.ui.pi

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.belmevo.app.ui.chat.ManagedAgentPaperArchive
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Encrypted on-disk copy of paper state, kept per account under hashed names.
 */
internal class PiPaperDisk(private val context: Context) {
    private val key by lazy { MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build() }
    /**
     * Held in memory only, so retirement does not survive a new instance.
     */
    private val retired = mutableSetOf<String>()

    private fun hash(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * noBackupFilesDir is excluded from Android auto-backup.
     */
    private fun directory(account: String) = File(context.noBackupFilesDir, "pi-paper/${hash(account)}")
    private fun file(account: String, device: String): File =
        if (ManagedAgentPaperArchive.isArchive(device)) File(File(directory(account), "history"), hash(device))
        else File(directory(account), hash(device))

    private fun encrypted(file: File) =
        EncryptedFile.Builder(
            context,
            file,
            key,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()

    @Synchronized
    fun write(account: String, device: String, value: String) {
        if (account in retired)
            return
        runCatching {
            val output = file(account, device)
            output.parentFile?.mkdirs()
            // Deleted first because EncryptedFile.openFileOutput refuses to open a file that
            // already exists.
            output.delete()
            encrypted(output).openFileOutput().use { it.write(value.toByteArray(Charsets.UTF_8)) }
        }
    }

    @Synchronized
    fun writeHistory(account: String, device: String, archive: String, value: String) {
        // write takes the same monitor again, which Kotlin's synchronized allows because it is
        // reentrant.
        write(account, device, value)
        write(account, archive, value)
        val archiveFile = file(account, archive)
        archiveFile.parentFile?.let {
            // Passes the history directory to evict and names the file just written.
            ManagedAgentPaperArchive.evict(it, setOf(archiveFile.name))
        }
    }

    @Synchronized
    fun read(account: String, device: String): JSONObject? {
        // A read re-enables writes for an account that was removed.
        retired.remove(account)
        return runCatching {
            val input = file(account, device)
            // An oversized file fails this check inside runCatching, so read returns null without
            // decrypting it.
            require(input.length() <= 17_825_792L)
            encrypted(input).openFileInput().bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
        }.getOrNull()
    }

    @Synchronized
    fun remove(account: String) {
        retired.add(account)
        directory(account).deleteRecursively()
    }
}
