/*
 * Returns user-facing strings for history loading, sync and attachment states, using the Chinese
 * text when isZh is true and the English text otherwise. Every function is a pure lookup with no
 * shared state, so callers may use them in any order. Only attachmentCopy adds logic: it routes an
 * attachment failure reason to one of the two image messages.
 */
package com.belmevo.app.ui.grok

/**
 * User-visible copy for history read / sync failures and attachment states,
 * in Chinese or English.
 */
object GrokHistoryUserCopy {
    // Attachment copy
    fun imageUnavailable(isZh: Boolean): String =
        if (isZh) "图片暂时无法显示" else "Image can't be shown right now"

    fun sourceImageMissing(isZh: Boolean): String =
        if (isZh) "原图片已不在这台 Mac 上" else "The original image is no longer on this Mac"

    fun previewUnsupported(isZh: Boolean): String =
        if (isZh) "不支持预览" else "Preview isn't supported"

    fun previewOpenFailed(isZh: Boolean): String =
        if (isZh) "文件暂时无法打开" else "Can't open this file right now"

    /**
     * Only the exact reason "source_missing" selects the missing-source text. A null or any other
     * reason falls back to the generic unavailable text.
     */
    fun attachmentCopy(reason: String?, isZh: Boolean): String =
        if (reason == "source_missing") sourceImageMissing(isZh) else imageUnavailable(isZh)

    // Body recovery
    fun recordUnavailable(isZh: Boolean): String =
        if (isZh) "这条内容暂时无法显示" else "This item can't be shown right now"

    // History catch-up failures
    fun olderPageFailed(isZh: Boolean): String =
        if (isZh) "更早消息暂未加载 · 重试" else "Earlier messages didn't load · Retry"

    /**
     * Like olderPageFailed, this text already ends with a retry cue in both languages, so a banner
     * showing it needs no extra label.
     */
    fun catchUpFailed(isZh: Boolean): String =
        if (isZh) "最新消息暂未同步 · 重试" else "Latest messages aren't synced · Retry"

    fun firstReadFailed(isZh: Boolean): String =
        if (isZh) "暂时无法读取这段会话" else "Can't read this session right now"

    fun verifiedEmpty(isZh: Boolean): String =
        if (isZh) "这段会话还没有消息" else "This session doesn't have any messages yet"

    fun sourceMissing(isZh: Boolean): String =
        if (isZh) "暂时找不到这段会话的记录" else "Can't find this session's records right now"

    fun waitForMac(isZh: Boolean): String =
        if (isZh) "等待这台 Mac 恢复连接" else "Wait for this Mac to reconnect"

    fun readingSession(isZh: Boolean): String =
        if (isZh) "正在读取会话…" else "Reading this session…"

    fun retryImage(isZh: Boolean): String =
        if (isZh) "重试图片" else "Retry image"

    fun retryPreview(isZh: Boolean): String =
        if (isZh) "重试文件预览" else "Retry file preview"

    fun retryOlder(isZh: Boolean): String =
        if (isZh) "重试更早消息" else "Retry earlier messages"

    fun retrySession(isZh: Boolean): String =
        if (isZh) "重试当前会话" else "Retry this session"
}
