/*
 * Keeps JSON text per account and device in encrypted files under the no-backup directory, named
 * by SHA-256 hashes. Every public method locks the instance, and remove marks the account retired
 * so its writes are dropped until its next read.
 */
package com.belmevo.app.ui.dsh

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.belmevo.app.ui.chat.ManagedAgentPaperArchive
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class DshPaperDisk(private val context: Context) {
    private val key by lazy {
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    // Accounts removed since their last read; writes for them are ignored.
    private val retired = mutableSetOf<String>()

    /**
     * Hex SHA-256 keeps raw account and device strings out of file names.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun directory(account: String) = File(context.noBackupFilesDir, "dsh-paper/${hash(account)}")
    /**
     * Archive devices go under a history subfolder of the account directory.
     */
    private fun file(
        account: String,
        device: String
    ) = File(
        if (ManagedAgentPaperArchive.isArchive(device)) directory(account).resolve("history") else directory(account),
        hash(device)
    )

    private fun encrypted(file: File): EncryptedFile = EncryptedFile.Builder(
        context,
        file,
        key,
        EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
    ).build()

    @Synchronized
    fun write(
        account: String,
        device: String,
        value: String
    ) {
        if (account in retired) return
        runCatching {
            val destination = file(account, device)
            destination.parentFile?.mkdirs()
            // EncryptedFile will not write over an existing file, so the old copy is deleted
            // first; any failure is silently swallowed.
            destination.delete()
            encrypted(destination).openFileOutput().use { it.write(value.toByteArray(Charsets.UTF_8)) }
        }
    }

    @Synchronized
    fun writeHistory(
        account: String,
        device: String,
        archive: String,
        value: String
    ) {
        write(account, device, value)
        write(account, archive, value)
        // The history folder and the new file's name are then passed to
        // ManagedAgentPaperArchive.evict.
        file(account, archive).let {
            it.parentFile?.let { directory -> ManagedAgentPaperArchive.evict(directory, setOf(it.name)) }
        }
    }

    @Synchronized
    fun read(
        account: String,
        device: String
    ): JSONObject? {
        // Reading clears the retired mark, so writes for this account work again.
        retired.remove(account)
        // A missing, oversized, undecryptable or non-JSON file yields null.
        return runCatching {
            val source = file(account, device)
            // Refuse files larger than 17 MiB.
            require(source.length() <= 17825792L)
            JSONObject(
                encrypted(source).openFileInput().bufferedReader(Charsets.UTF_8).use { it.readText() }
            )
        }.getOrNull()
    }

    @Synchronized
    fun remove(account: String) {
        retired += account
        directory(account).deleteRecursively()
    }
}
