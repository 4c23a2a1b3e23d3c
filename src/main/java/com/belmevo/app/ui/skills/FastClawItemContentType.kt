package com.belmevo.app.ui.skills

/** Maps a list position to the content type of the item at that position. */
class FastClawItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * i must be a valid index into items, or this throws.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
