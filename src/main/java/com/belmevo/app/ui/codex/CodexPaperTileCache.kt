/*
 * Turns assistant blocks into page-sized tile blocks and remembers each block's split by id, so
 * unchanged text skips the grapheme scan. Settled text reuses its tiles while the text is
 * identical. Streaming text is divided into a stable prefix, whose tiles carry over while the
 * prefix stays the same, and a changing suffix that is re-tiled on every call.
 */
package com.belmevo.app.ui.codex

internal class CodexPaperTileCache {
    private val cache = mutableMapOf<String, CachedTiles>()

    /**
     * Caches the tiling of settled assistant text and, for streaming text,
     * reuses the tiles of an unchanged stable prefix.
     */
    fun project(blocks: List<CodexBlock>): List<CodexBlock> {
        // Evicts entries for blocks no longer in the list, so the map holds only current blocks.
        cache.keys.retainAll(blocks.mapTo(mutableSetOf()) { it.id })
        return blocks.flatMap { block ->
            if (block.kind != CodexBlockKind.Assistant) return@flatMap listOf(block)
            val projection = if (block.isStreaming) {
                val projection = CodexStreamingMarkdownPolicy.project(block.text)
                val previous = cache[block.id]
                // Reused only from a streaming entry with an identical prefix; otherwise the
                // prefix is split afresh.
                val stableTiles =
                    previous
                        ?.takeIf { it.streaming && it.stablePrefix == projection.stablePrefix }
                        ?.stableTiles
                        ?: projection.stablePrefix.paperFragments()
                val mutableTiles = when {
                    projection.mutableSuffix.isEmpty() -> emptyList()
                    // A structured suffix stays one tile, unsplit.
                    projection.mutableSuffixIsStructured -> listOf(projection.mutableSuffix)
                    else -> CodexPaperTextPages.split(projection.mutableSuffix)
                }
                val tiles = stableTiles + mutableTiles
                cache[block.id] = CachedTiles(
                    text = block.text,
                    streaming = true,
                    stablePrefix = projection.stablePrefix,
                    stableTiles = stableTiles,
                    tiles = tiles,
                )
                tiles
            } else {
                // Entries written while streaming never match, so the first settled pass after
                // streaming re-splits the full text once.
                val cached = cache[block.id]
                    ?.takeIf { it.text == block.text && !it.streaming }
                    ?.tiles
                val tiles = cached ?: block.text.paperFragments().also {
                    cache[block.id] = CachedTiles(
                        text = block.text,
                        streaming = false,
                        stablePrefix = block.text,
                        stableTiles = it,
                        tiles = it,
                    )
                }
                tiles
            }
            // Tile ids come from the message id when present, else the block id; block "b" with
            // three tiles gives "b", "b~p1" and "b~p2".
            val prefix = block.messageId?.let { "message-$it" } ?: block.id
            projection.mapIndexed { index, text ->
                val isFinalTile = index == projection.lastIndex
                // Only the last tile keeps the streaming state and the stats line.
                val isStreamingTile = block.isStreaming && isFinalTile
                block.copy(
                    id = if (index == 0) prefix else "$prefix~p$index",
                    text = text,
                    isStreaming = isStreamingTile,
                    statsLine = if (isFinalTile) block.statsLine else null,
                )
            }
        }
    }

    private data class CachedTiles(
        val text: String,
        val streaming: Boolean,
        val stablePrefix: String,
        val stableTiles: List<String>,
        val tiles: List<String>,
    )
}

/** Settled markdown cut into the pages the paper renders one at a time. */
private fun String.paperFragments(): List<String> = CodexPaperTextPages.split(this)
