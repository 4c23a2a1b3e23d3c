package com.belmevo.app.ui.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.belmevo.app.util.DisplayImageCompress
import com.belmevo.app.util.queryDisplayName
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies a share's URIs into the app cache.
 *
 * Images (except GIFs) are re-encoded to JPEG on the way in (see
 * [DisplayImageCompress]). Non-image files are copied verbatim, bounded
 * by a 50 MiB per-file limit against oversized shares.
 */
object ShareFileStaging {
    private const val DIR = "share-inbox"
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000

    /** JPEG quality for staged images. */
    private const val IMAGE_QUALITY = 70

    /** URIs the share intent offers, filtered through [ShareToAgentPolicy]. */
    fun sharedUris(context: Context, intent: Intent): List<Uri> {
        // Insertion-ordered set: a URI that appears both as an extra and in clipData is kept once,
        // in first-seen order.
        val candidates = LinkedHashSet<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // The typed getter exists from API 33; older releases only offer the deprecated
                // untyped form.
                val uri = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                if (uri != null) candidates += uri
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }
                if (uris != null) candidates += uris
            }
            Intent.ACTION_VIEW -> intent.data?.let { candidates += it }
        }
        // ClipData is merged for every action, and duplicates of the extras collapse in the set.
        intent.clipData?.let { candidates += it.uris() }
        return candidates.filter { ShareToAgentPolicy.isAcceptedUri(it.scheme, it.authority, context.packageName) }
    }

    private fun ClipData.uris(): List<Uri> = (0 until itemCount).mapNotNull { getItemAt(it).uri }

    /**
     * Copies [uris] into a fresh cache subdirectory. Unreadable sources are
     * skipped; oversized ones come back as a marker with an empty path. The
     * returned list keeps source order.
     */
    suspend fun stage(context: Context, uris: List<Uri>): List<StagedShareFile> =
        withContext(Dispatchers.IO) {
            // Sweep in the background so old copies don't accumulate,
            // without delaying this attach.
            CoroutineScope(Dispatchers.IO).launch { sweep(context) }
            // Each share gets its own random subdirectory, so names only need to be unique within
            // one share.
            val dir = File(context.cacheDir, DIR).resolve(UUID.randomUUID().toString())
            dir.mkdirs()
            val usedNames = HashSet<String>()
            // Sources whose copy throws or returns null are dropped. The index still counts every
            // URI, so fallback names follow source position.
            uris.mapIndexedNotNull { index, uri ->
                runCatching { copyOne(context, uri, dir, index, usedNames) }.getOrNull()
            }
        }

    private fun copyOne(
        context: Context,
        uri: Uri,
        dir: File,
        index: Int,
        usedNames: MutableSet<String>,
    ): StagedShareFile? {
        val resolver = context.contentResolver
        // Fallback names are 1-based, so the third URI without a name becomes file-3.
        val name = uniqueName(displayName(context, uri) ?: "file-${index + 1}", usedNames)
        val target = File(dir, name)
        var size = 0L
        resolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    size += read
                    // 50 MiB per-file limit
                    if (size > 52_428_800L) break
                    output.write(buffer, 0, read)
                }
            }
        } ?: return null
        // The partial copy is deleted. The marker has an empty path and a size one byte over the
        // limit, so any size check rejects it.
        if (size > 52_428_800L) {
            target.delete()
            // Over-limit marker: only the size matters here.
            return StagedShareFile("", name, "application/octet-stream", 52_428_801L)
        }
        // A blank or generic MIME type from the resolver falls back to the extension.
        val mime = resolver.getType(uri)?.takeUnless { it.isBlank() || it == "application/octet-stream" }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(target.extension.lowercase())
            ?: "application/octet-stream"
        // GIFs keep their original bytes, because a JPEG re-encode would keep only one frame.
        if (mime.startsWith("image/") && mime != "image/gif") {
            reencodeImage(target, usedNames)?.let { return it }
        }
        return StagedShareFile(target.absolutePath, name, mime, size)
    }

    /**
     * Swaps a freshly copied image for a display-size JPEG (see
     * [DisplayImageCompress]). Returns null when the re-encode fails; the
     * verbatim copy left in place is the fallback.
     */
    private fun reencodeImage(source: File, usedNames: MutableSet<String>): StagedShareFile? {
        // The original name's slot must free up first so the JPEG can
        // inherit it (IMG_0001.HEIC → IMG_0001.jpg).
        usedNames.remove(source.name)
        val target = File(
            source.parentFile,
            uniqueName("${source.nameWithoutExtension.ifBlank { "image" }}.jpg", usedNames),
        )
        return if (DisplayImageCompress.displayJpegFile(source, target, quality = IMAGE_QUALITY)) {
            // A source already named .jpg yields the same target file, and deleting it would
            // remove the result.
            if (target != source) source.delete()
            StagedShareFile(target.absolutePath, target.name, "image/jpeg", target.length())
        } else {
            if (target != source) target.delete()
            // Undo the name bookkeeping: the JPEG name is released, and the verbatim copy reclaims
            // its slot.
            usedNames.remove(target.name)
            usedNames += source.name
            null
        }
    }

    /** Derived names must be filesystem-safe without losing the extension. */
    private fun displayName(context: Context, uri: Uri): String? {
        val raw = queryDisplayName(context, uri) ?: uri.lastPathSegment ?: return null
        // Only the last path segment is kept, and reserved characters become underscores, so
        // a:b?.png becomes a_b_.png.
        val sanitized = raw.substringAfterLast('/').replace(Regex("[\\\\:*?\"<>|\u0000]"), "_").trim()
        // "." and ".." would resolve to the directory or its parent, so they fall back to the
        // generated name.
        return sanitized.ifEmpty { null }?.takeUnless { it == "." || it == ".." }
    }

    private fun uniqueName(name: String, usedNames: MutableSet<String>): String {
        if (usedNames.add(name)) return name
        // The counter goes before the extension: if report.pdf is taken, it becomes report
        // (2).pdf. A name without a dot keeps its whole text as the base.
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var counter = 2
        while (!usedNames.add("$base ($counter)$ext")) counter++
        return "$base ($counter)$ext"
    }

    /** FileProvider URI for a staged file (authority: the agentfiles provider). */
    fun uriFor(context: Context, file: StagedShareFile): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.agentfiles", File(file.path))

    /** Deletes staging directories older than the sweep window. */
    internal fun sweep(context: Context) {
        val root = File(context.cacheDir, DIR)
        // Each directory's own modification time is compared against a 24-hour window.
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        root.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.deleteRecursively() }
    }
}
