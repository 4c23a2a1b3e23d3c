package com.belmevo.app.ui.computer

import org.json.JSONArray
import org.json.JSONObject

/**
 * One attached image on a remote-Computer paper row.
 *
 * The parser is deliberately strict: an object that is not shaped exactly like
 * an image returns null and the caller drops it rather than rendering garbage.
 * Input arrives from a peer we do not control, so every numeric is bounded and
 * the number of images per row is capped.
 */
data class ComputerPaperImage(
    /** HTTPS URL of the image. */
    val url: String,

    /** Declared MIME, one of [IMAGE_TYPES]. */
    val mimeType: String,

    val mediaId: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val name: String? = null,
) {
    /** Outbound wire shape (round-trips through [parse]). */
    fun toJson(): JSONObject = JSONObject()
        .put("url", url)
        .put("mimeType", mimeType).apply {
            // Optional fields are left out when null, so parse reads them back as absent.
            mediaId?.let { put("mediaId", it) }
            width?.let { put("width", it) }
            height?.let { put("height", it) }
            name?.let { put("name", it) }
        }

    /**
     * The object URL without its query string. A fresh presigned signature
     * varies only the query string, so the same stored object keeps one
     * identity.
     */
    val objectIdentity: String get() = url.substringBefore('?')

    companion object {
        /** Accepted image MIME types. */
        private val IMAGE_TYPES = setOf("image/png", "image/jpeg", "image/webp", "image/gif")

        /** Maximum number of images kept per row. */
        const val MAX_PER_ROW = 16

        private const val MAX_DIMENSION = 100_000

        // A JSON null, a non-string value such as a number, or a blank string all read as absent.
        // Values are not coerced to text.
        private fun JSONObject.text(key: String): String? =
            if (isNull(key)) null
            else (opt(key) as? String)?.takeIf { it.isNotBlank() }

        private fun JSONObject.dimension(key: String): Int? {
            // Only JSON numbers are read. A string like "640" is rejected, and a fraction is
            // truncated, so 640.9 becomes 640. An out-of-range value nulls only this field and
            // keeps the image.
            val value = (opt(key) as? Number)?.toInt() ?: return null
            return value.takeIf { it in 1..MAX_DIMENSION }
        }

        /**
         * Parse one wire object, or null when it is not a well-formed image.
         * Only `https://` URLs are accepted; any other scheme is dropped.
         */
        fun parse(json: JSONObject?): ComputerPaperImage? {
            if (json == null) return null
            val url = json.text("url")?.takeIf { it.startsWith("https://") } ?: return null
            // The type is lowercased before the check, so "IMAGE/PNG" is accepted and stored as
            // "image/png".
            val mime = json.text("mimeType")?.lowercase()?.takeIf { it in IMAGE_TYPES }
                ?: return null
            return ComputerPaperImage(
                url = url,
                mimeType = mime,
                mediaId = json.text("mediaId"),
                width = json.dimension("width"),
                height = json.dimension("height"),
                name = json.text("name"),
            )
        }

        /**
         * Parse a wire image array, dropping malformed entries and capping the
         * count at [MAX_PER_ROW].
         */
        fun parseList(array: JSONArray?): List<ComputerPaperImage> {
            if (array == null) return emptyList()
            val out = ArrayList<ComputerPaperImage>()
            for (i in 0 until array.length()) {
                // optJSONObject yields null for a non-object entry, and parse then drops it.
                parse(array.optJSONObject(i))?.let(out::add)
            }
            // The cap is applied after malformed entries are dropped, so up to 16 valid images
            // survive even when bad entries come first. The whole array is still parsed.
            return out.take(MAX_PER_ROW)
        }

        /** Serialise a row's images; null = field omitted on the wire. */
        fun encodeList(images: List<ComputerPaperImage>): JSONArray? =
            images.takeIf { it.isNotEmpty() }
                ?.map { it.toJson() }
                ?.let(::JSONArray)

        /**
         * The text a paper row should render: with images present, a row marked
         * `imageOnly` renders no text.
         */
        fun rowText(row: JSONObject, text: String, images: List<ComputerPaperImage>): String =
            if (images.isNotEmpty() && row.optBoolean("imageOnly", false)) "" else text

        /**
         * Maps each object identity to the first image bound to it across the
         * given rows; the first binding wins per object.
         */
        fun identities(rows: List<List<ComputerPaperImage>>): Map<String, ComputerPaperImage> =
            LinkedHashMap<String, ComputerPaperImage>().apply {
                // Rows are walked in order and putIfAbsent never overwrites, so the earliest row's
                // URL wins. LinkedHashMap keeps first-seen order.
                rows.forEach { images ->
                    images.forEach { image -> putIfAbsent(image.objectIdentity, image) }
                }
            }

        /**
         * Apply [identities] to parsed rows: an image whose object identity is
         * already known keeps the known URL. Returns [rows] untouched when either
         * side is empty.
         */
        fun keepingSignatures(
            rows: List<ComputerPaperImage>,
            known: Map<String, ComputerPaperImage>,
        ): List<ComputerPaperImage> =
            if (rows.isEmpty() || known.isEmpty()) rows
            else rows.map { image ->
                known[image.objectIdentity]
                    ?.let { bound -> image.copy(url = bound.url) }
                    ?: image
            }
    }
}
