/*
 * Decides whether a required or recommended update overlay should be shown, and keeps that
 * decision across restarts in private SharedPreferences. When the class is built, the overlay is
 * rebuilt from saved values. Each check call reloads that state, asks AppVersionGate whether a new
 * request is due, and calls the cloud API. It then parses the body into a Decision, saves the
 * type, latest version, store URL, prompt and timestamp, and publishes the new overlay.
 * dismissRecommended stores a dismissed version, which both overlayFor and restoreOverlay compare
 * against to hide the recommended banner.
 */
package com.belmevo.app.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.belmevo.app.util.L10n
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * 强制更新 + 推荐更新编排。
 *
 * - 进程级单例（[Singleton]）；当前覆盖层通过 [overlay] 暴露。
 * - 状态保存在 SharedPreferences 的 `quanemex_app_update_*` 键中。
 * - check 通过 [QuanemexCloudAPI.checkVersion] 以固定版本号 3.1.10 请求云端。
 */
@Singleton
class AppVersionChecker @Inject constructor(
    @ApplicationContext context: Context,
    private val api: QuanemexCloudAPI,
) {
    /**
     * Declared before _overlay so that restoreOverlay can read it during that field's initializer.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Serializes check, so two concurrent calls cannot interleave their read, throttle, request
     * and write steps.
     */
    private val mutex = Mutex()

    /**
     * Seeded from preferences at construction, so collectors see the cached overlay before any
     * check finishes.
     */
    private val _overlay = MutableStateFlow<Overlay?>(restoreOverlay())
    val overlay: StateFlow<Overlay?> = _overlay

    /** 展示给 UI 的版本更新信息层。 */
    data class Overlay(
        val latestVersion: String,
        val storeUrl: String,
        val required: Boolean,
        /** 更新提示文案，可为空。 */
        val prompt: AppVersionGate.Prompt?,
    )

    /**
     * 版本检查；受 [AppVersionGate.shouldRecheck] 节流。
     *
     * 网络与解析异常不会抛出。
     */
    suspend fun check(nowEpochSec: Long = System.currentTimeMillis() / 1000) {
        mutex.withLock {
            // 1) 从缓存恢复覆盖层。
            val resumedType = prefs.getString(KEY_TYPE, "none") ?: "none"
            // Only these two stored types rebuild the overlay here; any other value leaves the
            // current overlay unchanged.
            if (resumedType == "required" || resumedType == "recommended") {
                _overlay.value = restoreOverlay()
            }
            // 2) 是否需要做网络调用
            val needs = AppVersionGate.shouldRecheck(
                cachedType = resumedType,
                lastCheckEpochSec = prefs.getLong(KEY_LAST, 0L),
                nowEpochSec = nowEpochSec,
            )
            if (!needs) return
            // 3) 以固定版本号请求云端版本检查。
            val raw = try {
                api.checkVersion(GATE_VERSION)
            } catch (e: Exception) {
                // Returns without writing KEY_LAST, so the throttle still treats the previous
                // check time as the latest one.
                return
            }
            // 4) 判定更新类型并持久化。
            try {
                val d = AppVersionGate.parse(
                    body = raw,
                    isZh = L10n.isZh,
                    fallbackCta = L10n.forceUpdateNow,
                    fallbackFooter = L10n.forceUpdateRecommend,
                )
                // The timestamp is saved in the same edit as the decision, so it only advances
                // after a body parses successfully.
                prefs.edit()
                    .putString(KEY_TYPE, d.updateType)
                    .putString(KEY_LATEST, d.latestVersion)
                    .putString(KEY_URL, d.storeUrl)
                    .putString(KEY_PROMPT, d.promptJson)
                    .putLong(KEY_LAST, nowEpochSec)
                    .apply()
                // overlayFor may return null, which clears an overlay that was shown before.
                _overlay.value = overlayFor(d)
            } catch (_: Exception) {
                // 无效响应时不写时间戳，下次检查时重试。
            }
        }
    }

    /** recommended 横幅稍后再说：本版本不再弹出，等新版本发布再提醒。 */
    fun dismissRecommended(latest: String) {
        prefs.edit().putString(KEY_DISMISSED, latest).apply()
        // The dismissed version stays stored, so later checks and restores reporting that same
        // latest version keep the banner hidden.
        _overlay.value = null
    }

    private fun overlayFor(d: AppVersionGate.Decision): Overlay? = when {
        d.required -> Overlay(d.latestVersion, d.storeUrl, required = true, prompt = d.prompt)
        // Example: if the dismissed version is 3.2.0 and the decision's latest is 3.2.0, the
        // result is null; a later 3.3.0 no longer matches, so the banner returns.
        d.recommended && prefs.getString(KEY_DISMISSED, "") != d.latestVersion ->
            Overlay(d.latestVersion, d.storeUrl, required = false, prompt = d.prompt)
        else -> null
    }

    private fun restoreOverlay(): Overlay? {
        var type = prefs.getString(KEY_TYPE, "none") ?: "none"
        val latest = prefs.getString(KEY_LATEST, "?") ?: "?"
        // 离线保险：required 且当前版本已达到缓存的最新版本时不再强制。
        if (type == "required" && latest != "?" &&
            AppVersionGate.compare(GATE_VERSION, latest) >= 0
        ) {
            // Only the type is reset; the latest version, URL and prompt keys remain stored.
            prefs.edit().putString(KEY_TYPE, "none").apply()
            return null
        }
        val url = prefs.getString(KEY_URL, STORE_URL_FALLBACK) ?: STORE_URL_FALLBACK
        val zh = L10n.isZh
        val promptJson = prefs.getString(KEY_PROMPT, null)
        // A stored prompt that fails to parse as JSON becomes null through runCatching rather than
        // throwing.
        val prompt = AppVersionGate.pickPrompt(
            prompt = promptJson?.let { runCatching { JSONObject(it) }.getOrNull() },
            isZh = zh,
            fallbackCta = L10n.forceUpdateNow,
            fallbackFooter = L10n.forceUpdateRecommend,
        )
        return when (type) {
            "required" -> Overlay(latest, url, required = true, prompt = prompt)
            "recommended" ->
                if (prompt != null && prefs.getString(KEY_DISMISSED, "") != latest)
                    Overlay(latest, url, required = false, prompt = prompt)
                else null
            else -> null
        }
    }

    companion object {
        // 以此版本号向云端校验。
        private const val GATE_VERSION = "3.1.10"
        private const val PREFS = "quanemex_app_update"
        private const val KEY_TYPE = "quanemex_app_update_type"
        private const val KEY_LATEST = "quanemex_app_update_latest"
        private const val KEY_URL = "quanemex_app_update_url"
        private const val KEY_PROMPT = "quanemex_app_update_prompt"
        private const val KEY_DISMISSED = "quanemex_app_update_dismissed"
        private const val KEY_LAST = "quanemex_last_version_check"
        // 没有缓存的商店地址时使用的 Play Store 链接。
        private const val STORE_URL_FALLBACK =
            "https://play.google.com/store/apps/details?id=com.belmevo.app"
    }
}
