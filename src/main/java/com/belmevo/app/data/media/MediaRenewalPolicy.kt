package com.belmevo.app.data.media

import kotlin.text.toLongOrNull

/**
 * 私域媒体 URL 预签名新鲜度判定纯逻辑。
 *
 * 有 sig + exp 且 exp 晚于 now + 30s → URL 仍有效，保留原 URL；否则需续签。
 */
object MediaRenewalPolicy {
    const val EXPIRY_SKEW_SECONDS = 30L

    /**
     * URL 是私域且未带足够余量的有效 sig/exp → 需要续签。
     * @param nowSec 当前 Unix 秒（注入便于测试）
     */
    fun needsRenewal(url: String, nowSec: Long = System.currentTimeMillis() / 1000): Boolean {
        if (MediaUrlKind.classify(url).isPrivate == false) return false
        // Private URLs that don't parse as a media host URL are never renewed.
        val hostUrl = MediaUrlKind.mediaHostUrl(url) ?: return false
        val sig = hostUrl.queryParameter("sig").orEmpty()
        if (sig.isEmpty()) return true
        val exp = hostUrl.queryParameter("exp")?.toLongOrNull() ?: return true
        // E.g. with now=1000, exp=1030 needs renewal and exp=1031 keeps the URL.
        return exp <= nowSec + EXPIRY_SKEW_SECONDS
    }

    /**
     * A 404/410 on a public URL is not treated as gone.
     */
    fun isObjectGone(url: String, status: Int): Boolean =
        (status == 404 || status == 410) && MediaUrlKind.classify(url).isPrivate

    /** 续签结果须能解析为媒体主机 URL 才接受。 */
    fun isAcceptableRenewal(url: String): Boolean =
        MediaUrlKind.mediaHostUrl(url) != null

    /** HTTP 401/403 视为访问被拒。 */
    fun isAccessDenied(status: Int): Boolean = status == 401 || status == 403
}
