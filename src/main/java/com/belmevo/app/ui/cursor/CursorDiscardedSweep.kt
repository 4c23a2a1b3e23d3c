/*
 * Computes, without touching storage, which pending sends survive a discard and which staged files
 * may be deleted. Hidden sends are dropped first, then any file name matching no surviving
 * attachment id becomes deletable.
 */
package com.belmevo.app.ui.cursor

/**
 * 丢弃收尾把隐藏的发送从账本里删掉，并清理不再被任何留存发送引用的暂存文件。
 */
object CursorDiscardedSweep {
    data class Plan(
        /** 去掉隐藏发送后各捕获项对应的账本。 */
        val keep: Map<String, List<CursorPendingSend>>,
        /** 只有这些文件名可以删：账本改写后已无任何发送引用它们。 */
        val deleteFiles: Set<String>,
    )

    fun plan(
        rows: Map<String, List<CursorPendingSend>>,
        files: List<String>,
    ): Plan {
        val keep = rows.mapValues { (_, sends) -> sends.filterNot { it.hidden } }
        val referenced = keep.values.flatten()
            .flatMap { it.attachments }
            .map { it.id }
            .toSet()
        return Plan(keep, files.filterNot { it in referenced }.toSet())
    }
}
