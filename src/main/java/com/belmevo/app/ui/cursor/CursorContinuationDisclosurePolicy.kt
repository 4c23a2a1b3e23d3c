/*
 * Supplies the bilingual caption, button titles and show rule for a composer hint saying a Desktop
 * chat continues in the CLI without syncing back.
 */
package com.belmevo.app.ui.cursor

internal object CursorContinuationDisclosurePolicy {
    const val ACKNOWLEDGED_KEY = "quanemex_cursor_continuation_known"

    enum class ComposerAction { LEARN_MORE, ALREADY_KNOW }

    fun caption(isZh: Boolean): String = if (isZh) {
        "后续在 Cursor CLI 中继续；桌面原聊天不自动同步。"
    } else {
        "Continue in Cursor CLI; the original Desktop chat does not sync automatically."
    }

    fun composerShowsCaption(): Boolean = true

    /**
     * The hint shows only for a desktop-app thread that has no binding and no acknowledgement; any
     * one of these failing hides it.
     */
    fun shouldShowComposerHint(
        isDesktopAppThread: Boolean,
        hasBinding: Boolean,
        acknowledged: Boolean,
    ): Boolean = isDesktopAppThread && !hasBinding && !acknowledged

    /**
     * Returns both actions in a fixed order, learn-more before already-know.
     */
    fun composerActions(): List<ComposerAction> = listOf(
        ComposerAction.LEARN_MORE,
        ComposerAction.ALREADY_KNOW,
    )

    fun learnMoreTitle(isZh: Boolean): String = if (isZh) "了解详情" else "Learn more"

    fun alreadyKnowTitle(isZh: Boolean): String = if (isZh) {
        "我已知晓"
    } else {
        "I already know"
    }

    /**
     * The when is exhaustive, so a new enum value will not compile until it gets a title here.
     */
    fun title(action: ComposerAction, isZh: Boolean): String = when (action) {
        ComposerAction.LEARN_MORE -> learnMoreTitle(isZh)
        ComposerAction.ALREADY_KNOW -> alreadyKnowTitle(isZh)
    }
}
