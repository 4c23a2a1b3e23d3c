/*
 * Defines the block kinds a Markdown body is split into. Each kind carries a content string, and
 * headings also store their level.
 */
package com.belmevo.app.ui.grok

/**
 * Markdown block kinds.
 */
internal sealed class GrokMd {
    data class Para(val text: String) : GrokMd()
    data class Heading(val level: Int, val text: String) : GrokMd()
    data class Bullet(val text: String) : GrokMd()
    data class Quote(val text: String) : GrokMd()
    data class Table(val text: String) : GrokMd()
    data class Fence(val code: String) : GrokMd()
}
