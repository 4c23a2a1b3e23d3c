/*
 * Keeps JSON records for each account as encrypted files under the no-backup directory. Each
 * account folder and each file are named by SHA-256 hashes of the account and device keys. A write
 * goes to a temporary file under .pending first and is then renamed over the target. A read
 * decrypts the file and parses it as JSON. remove marks an account as retired, which rejects later
 * writes until a read clears the mark. Input lists are merged by operationId and checked against
 * size caps before they are saved.
 */
package com.belmevo.app.ui.kimi

import android.content.Context
import android.system.Os
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.belmevo.app.ui.chat.ManagedAgentPaperArchive
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal class KimiPaperDisk(
    private val context: Context,
    private val engine: ManagedAgentEngine = ManagedAgentEngine.KIMI
) {
    private val key by lazy{MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()}
    private val retired = mutableSetOf<String>()
    /**
     * Gives 64 lowercase hex characters, so any key becomes a safe file name.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun directory(account: String) = File(context.noBackupFilesDir, "${engine.paperDirectory}/${hash(account)}")
    private fun file(account: String, device: String): File {
        // Keys that ManagedAgentPaperArchive reports as archives go into a history subfolder,
        // apart from current records.
        val directory = if (ManagedAgentPaperArchive.isArchive(device)) File(directory(account), "history") else directory(account)
        return File(directory, hash(device))
    }
    private fun encrypted(file: File) = EncryptedFile.Builder(context, file, key, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
    /**
     * A retired account, or any exception, returns false instead of throwing.
     */
    @Synchronized fun write(account: String, device: String, value: String): Boolean = if (account in retired) false else runCatching {
        val file = file(account, device)
        file.parentFile?.mkdirs()
        val pending = File(file.parentFile, ".pending").apply { mkdirs() }
        val work = File(pending, file.name)
        // Clears leftovers first, because EncryptedFile refuses to open output on a file that
        // already exists.
        work.delete()
        try {
            encrypted(work).openFileOutput().use { it.write(value.toByteArray()) }
            // The work file sits under the target's own parent, so the rename stays on one
            // filesystem and replaces the old record in a single step.
            Os.rename(work.absolutePath, file.absolutePath)
            true
        } finally {
            // After a successful rename the work file is gone; pending.delete only succeeds once
            // the folder is empty.
            work.delete()
            pending.delete()
        }
    }.getOrDefault(false)
    // 同时写入当前记录和历史档案，随后整理 history 目录。
    fun writeHistory(account: String, device: String, archive: String, value: String): Boolean = synchronized(this){
        // The calls short-circuit, so the archive is written only if the current write succeeded.
        // Eviction keeps the newly saved archive file. The nested synchronized calls work because
        // the lock is reentrant.
        write(account, device, value)&&write(account, archive, value)&&file(account, archive).let{ saved->
            saved.parentFile?.let{ ManagedAgentPaperArchive.evict(it, setOf(saved.name))}
            true
        }
    }
    @Synchronized fun read(account: String, device: String): JSONObject? {
        // Reading clears the retired mark, so writes for that account are allowed again.
        retired.remove(account)
        return runCatching {
            val file = file(account, device)
            // Files over 17 MiB fail this check, and the result is null.
            require(file.length()<=17L * 1024 * 1024)
            encrypted(file).openFileInput().bufferedReader().use{JSONObject(it.readText())}
        }.getOrNull()
    }
    // inputs 按 operationId 去重合并，保存在 scopeKey 对应的文件里。
    @Synchronized fun readInputs(account: String, scopeKey: String): List<JSONObject> =
        read(account, scopeKey)?.optJSONArray("inputs")?.objects().orEmpty()
    @Synchronized fun writeInputs(account: String, scopeKey: String, inputs: List<JSONObject>): Boolean {
        if (account in retired) return false
        val current = readInputs(account, scopeKey)
        // Only operationIds already on disk are skipped. Duplicates within the new inputs are all
        // kept.
        val seen = current.map{it.optString("operationId")}.toSet()
        val merged = JSONObject().put("inputs", JSONArray(current + inputs.filterNot{it.optString("operationId") in seen}))
        val text = merged.toString(); val size = text.toByteArray().size
        // Caps the merged text at 16 MiB. Merged text plus the top-level entries of the account
        // folder (listFiles is not recursive) must stay within 256 MiB.
        if (size > 16 * 1024 * 1024 || size + (directory(account).listFiles()?.sumOf{it.length()} ?: 0L) > 256L * 1024 * 1024) return false
        return write(account, scopeKey, text)
    }
    @Synchronized fun remove(account: String) { retired.add(account); directory(account).deleteRecursively() }
}
