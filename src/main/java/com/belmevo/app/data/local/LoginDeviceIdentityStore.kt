package com.belmevo.app.data.local

import java.io.File
import java.io.IOException
import java.util.UUID

class LoginDeviceIdentityStore(private val file: File) {

    /** Read the persisted login-device id, or null if none is stored *or* the stored
     *  contents are not a clean id. */
    fun read(): String? {
        return try {
            // A directory or absent path counts as no stored id.
            if (!file.isFile) return null
            val id = file.readText().trim()
            if (isValid(id)) id else null
        } catch (_: IOException) {
            null
        }
    }

    fun write(id: String) {
        require(isValid(id)) { "invalid login device id" }
        file.parentFile?.mkdirs()
        // Written to a sibling temp file first, so the target is only replaced by a complete id.
        val tempFile = File(file.parentFile, "${file.name}.tmp")
        tempFile.writeText(id)
        // On rename failure the temp file is removed and the old id stays.
        if (!tempFile.renameTo(file)) {
            tempFile.delete()
            throw IOException("could not store login device id")
        }
    }

    companion object {
        /**
         * "android-" plus a 36-character UUID gives 44 characters, well within the 256 limit.
         */
        fun generate(): String = "android-${UUID.randomUUID()}"

        /**
         * Line breaks are rejected so the id always fits one line.
         */
        fun isValid(id: String): Boolean =
            id.isNotEmpty() && id.length <= 256 && id.none { it == '\n' || it == '\r' }

        /** Returns the legacy id only when no login id has migrated yet, a legacy id is
         *  present, and it passes the same validity rules as a stored id. */
        fun adoptableLegacyId(legacyId: String?, migrated: Boolean): String? =
            legacyId?.takeIf { !migrated && isValid(it) }
    }
}
