package com.belmevo.app.ui.cc

/**
 * Chooses whether the locate bar shows a block, hides, or keeps its current display, depending on
 * which reading owner is active.
 */
internal object CCLocateBarPolicy {
    sealed interface Display<out B> {
        data class Show<out B>(val block: B) : Display<B>
        data object Hide : Display<Nothing>
        data object Keep : Display<Nothing>
    }

    data class BeforeWindow<B>(
        val start: Int,
        val block: B?,
    )

    fun <B> display(
        owner: CCReadingOwner?,
        windowStart: Int,
        row: (String) -> B?,
        newestInWindow: () -> B?,
        beforeWindow: BeforeWindow<B>?,
    ): Display<B> = when (owner) {
        /**
         * With no owner, the newest block in the window is shown if one exists.
         */
        null -> newestInWindow()?.let { Display.Show(it) } ?: Display.Hide
        is CCReadingOwner.Row -> row(owner.id)?.let { Display.Show(it) } ?: Display.Keep
        CCReadingOwner.BeforeWindow -> when {
            // A before-window result counts only if it was recorded for the current window start;
            // a missing or stale one leads to Keep.
            beforeWindow == null || beforeWindow.start != windowStart -> Display.Keep
            beforeWindow.block != null -> Display.Show(beforeWindow.block)
            else -> Display.Hide
        }
        CCReadingOwner.NoQuestion -> Display.Hide
    }
}
