/*
 * Gives Coil requests for private media URLs a per-user memory and disk cache key, so one object
 * is cached per signed-in user. Requests whose data is not a string, Uri or HttpUrl, and
 * non-private URLs, pass through unchanged. Objects already marked gone are served only from
 * cache. Everything else goes through MediaRenewingFetch, which retries with renewed URLs. Each
 * fetch stores its result in lastResult, so a failed renewal can still return the last real Coil
 * result.
 */
package com.belmevo.app.data.media

import android.net.Uri
import coil.intercept.Interceptor
import coil.network.HttpException
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.belmevo.app.data.remote.QuanemexCloudAPI
import okhttp3.HttpUrl

/**
 * Coil：为私域媒体 URL 注入稳定的 memory/disk cache key，并在需要时经 MediaRenewingFetch 续签后重试。
 *
 * cache key = `media:{userId}|{objectKey}`：换用户或换对象 → key 变 → 未命中；同用户同对象 → 可复用缓存。
 * userId 为空（未登录）→ 不注入，请求原样继续。
 * 已确认缺失（gone）的对象不再走网络；续签过程中确认缺失则记录 gone 标记。
 */
internal class MediaRenewalInterceptor(
    private val api: () -> QuanemexCloudAPI
) : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        val url = when (val data = request.data) {
            is String -> data
            is Uri -> data.toString()
            is HttpUrl -> data.toString()
            else -> null
        } ?: return chain.proceed(request)
        if (!MediaUrlKind.classify(url).isPrivate) return chain.proceed(request)
        val cloud = api()
        // 未登录时不注入 key，请求原样继续。
        val userId = cloud.currentUserIdForStorage()
        if (userId == null) return chain.proceed(request)
        // The key uses userId and objectKey instead of the request URL, e.g. user u1 with object
        // key a/b.jpg gives media:u1|a/b.jpg. So a changed data URL still hits the same cache
        // entry while objectKey returns the same value.
        val stableKey = "media:$userId|${MediaUrlKind.objectKey(url)}"
        // Every later attempt loads freshUrl, but the gone checks and gone marking stay keyed on
        // the original url.
        val freshUrl = cloud.cachedFreshMediaUrl(url)
        // 已确认缺失的对象：只读缓存（禁网），未命中即报 ObjectGone。
        if (cloud.isMediaGone(url)) {
            val goneAttempt = chain.proceed(
                request.newBuilder()
                    .data(freshUrl)
                    .memoryCacheKey(stableKey)
                    .networkCachePolicy(CachePolicy.DISABLED)
                    .diskCacheKey(stableKey)
                    .build()
            )
            if (goneAttempt is SuccessResult) return goneAttempt
            // A cache miss here is reported only as ObjectGone, and the underlying Coil error is
            // dropped.
            return ErrorResult(null, request, MediaRenewalException.ObjectGone())
        }
        // URL 需续签时先尝试只读缓存，命中则直接返回。
        if (MediaRenewalPolicy.needsRenewal(freshUrl)) {
            // The network is disabled, so only a cached copy can succeed. A miss falls through to
            // the renewing fetch below.
            val firstAttempt = chain.proceed(injectStableKey(request, freshUrl, stableKey, disableNetworkCache = true))
            if (firstAttempt is SuccessResult) return firstAttempt
        }

        // 经 MediaRenewingFetch 拉取：HTTP 状态码交由其决定是否续签重试。
        var lastResult: ImageResult? = null
        return try {
            MediaRenewingFetch.run(
                url = freshUrl,
                renew = { staleUrl -> cloud.renewMediaUrl(staleUrl) },
                fetch = { usableUrl ->
                    val result = chain.proceed(injectStableKey(request, usableUrl, stableKey))
                    lastResult = result
                    val status = (result as? ErrorResult)?.throwable?.let { (it as? HttpException)?.response?.code }
                    status?.let { MediaFetchOutcome.Status(it) } ?: MediaFetchOutcome.Success(result)
                }
            ).first
        } catch (ex: MediaRenewalException.ObjectGone) {
            // Marking the original url sends later requests for it down the cache-only branch.
            cloud.markMediaGone(url)
            ErrorResult(null, request, MediaRenewalException.ObjectGone())
        } catch (ex: MediaRenewalException) {
            // For other renewal failures, gone status still wins. Otherwise the last fetched
            // result is preferred over an error that wraps ex.
            if (cloud.isMediaGone(url)) ErrorResult(null, request, MediaRenewalException.ObjectGone())
            else lastResult ?: ErrorResult(null, request, ex)
        }
    }

    private fun injectStableKey(
        request: ImageRequest,
        url: String,
        stableKey: String,
        disableNetworkCache: Boolean = false
    ): ImageRequest = request.newBuilder()
        .data(url)
        .memoryCacheKey(stableKey)
        .diskCacheKey(stableKey)
        .apply {
            if (disableNetworkCache) networkCachePolicy(CachePolicy.DISABLED)
        }
        .build()
}
