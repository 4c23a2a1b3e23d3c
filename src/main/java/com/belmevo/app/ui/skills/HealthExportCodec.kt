package com.belmevo.app.ui.skills

import java.security.MessageDigest

/** CSV rows and checksums of health_export pages. */
object HealthExportCodec {
    /** One RFC 4180 row: a field holding a comma, quote or line break is quoted, quotes doubled. */
    fun csvRow(fields: List<String>): String = fields.joinToString(",") { field ->
        if (field.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + field.replace("\"", "\"\"") + "\"" else field
    }

    fun sha256Hex(content: String): String =
        MessageDigest.getInstance("SHA-256").digest(content.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
