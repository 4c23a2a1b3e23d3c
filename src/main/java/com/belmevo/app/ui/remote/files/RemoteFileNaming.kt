/*
 * Checks and builds names that follow the wire rules: not empty, at most 255 UTF-8 bytes, no slash
 * or NUL, and neither "." nor "..". sanitized replaces unsafe characters. collisionFreeName and
 * keepBothName add numbered suffixes until a caller-supplied exists check passes. truncated
 * shortens names at grapheme boundaries and keeps a short extension.
 */
package com.belmevo.app.ui.remote.files

import java.text.BreakIterator
import java.util.UUID

object RemoteFileNaming {
    fun isValidWireName(name: String): Boolean = name.isNotEmpty() &&
        utf8Bytes(name) <= 255 && name != "." && name != ".." &&
        !name.contains('/') && !name.contains('\u0000')

    /**
     * A path is valid only if it has at most 32 segments and every segment is a valid wire name.
     */
    fun isValidPath(path: List<String>): Boolean =
        path.size <= 32 && path.all(::isValidWireName)

    fun sanitized(raw: String, fallback: String = "file"): String {
        val replaced = buildString(raw.length) {
            var i = 0
            while (i < raw.length) {
                val cp = raw.codePointAt(i)
                val t = Character.getType(cp)
                // Three separator code points and all control or format characters become
                // underscores.
                if (cp == 47 || cp == 92 || cp == 58 || t == Character.CONTROL.toInt() || t == Character.FORMAT.toInt()) append('_')
                else appendCodePoint(cp)
                i += Character.charCount(cp)
            }
        }.trim().trimStart('.').trim()
        return truncated(replaced.ifEmpty { fallback }, 255)
    }

    fun wireName(raw: String): String =
        if (isValidWireName(raw)) raw else sanitized(raw)

    fun collisionFreeName(name: String, exists: (String) -> Boolean): String {
        val clean = sanitized(name)
        if (!exists(clean)) return clean
        val (base, ext) = split(clean)
        // Tries "base (2).ext" through "(999)", shrinking the base so that base plus suffix fits
        // in 255 bytes.
        for (n in 2..999) {
            val suffix = " ($n)" + if (ext.isEmpty()) "" else ".$ext"
            val candidate = truncated(base, 255 - utf8Bytes(suffix)) + suffix
            if (!exists(candidate)) return candidate
        }
        // After "(999)", the first eight characters of a random uppercase UUID take the place of
        // the number.
        val token = UUID.randomUUID().toString().uppercase().take(8)
        val suffix = " $token" + if (ext.isEmpty()) "" else ".$ext"
        return truncated(base, 255 - utf8Bytes(suffix)) + suffix
    }

    fun indexedName(name: String, index: Int): String {
        // Indexes below 2 leave the name unchanged, and "a.txt" with index 3 becomes "a (3).txt".
        if (index < 2) return name
        val (base, ext) = split(name)
        val suffix = " ($index)" + if (ext.isEmpty()) "" else ".$ext"
        return truncated(base, 255 - utf8Bytes(suffix)) + suffix
    }

    fun keepBothName(name: String, exists: (String) -> Boolean): String {
        // Unlike collisionFreeName, this does not sanitize, and n=1 tries the plain name first.
        for (n in 1 until 10_000) {
            val candidate = indexedName(name, n)
            if (!exists(candidate)) return candidate
        }
        // If all 9,999 candidates exist, a random index from 10000 to 999999 is used.
        return indexedName(name, (10000..999999).random())
    }

    internal fun split(name: String): Pair<String, String> {
        val dot = name.lastIndexOf('.')
        // A missing dot or a leading one means no extension, so ".bashrc" stays whole.
        if (dot <= 0) return name to ""
        val ext = name.substring(dot + 1)
        // A trailing dot or an extension over 16 UTF-8 bytes stays part of the base.
        return if (ext.isEmpty() || utf8Bytes(ext) > 16) name to "" else name.substring(0, dot) to ext
    }

    internal fun truncated(name: String, maxBytes: Int): String {
        if (utf8Bytes(name) <= maxBytes) return name
        val (base, ext) = split(name)
        val suffix = if (ext.isEmpty()) "" else ".$ext"
        val budget = maxBytes - utf8Bytes(suffix)
        return buildString {
            // Appends whole grapheme clusters and stops at the first one that would go over the
            // budget.
            val it = BreakIterator.getCharacterInstance().apply { setText(base) }
            var start = it.first(); var end = it.next(); var used = 0
            while (end != BreakIterator.DONE) {
                val cluster = base.substring(start, end); val bytes = utf8Bytes(cluster)
                if (used + bytes > budget) break
                append(cluster); used += bytes; start = end; end = it.next()
            }
        }.ifEmpty { "file" } + suffix
    }

    internal fun utf8Bytes(value: String): Int = value.toByteArray(Charsets.UTF_8).size
}
