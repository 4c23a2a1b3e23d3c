/*
 * Turns the app object of a server response into an update decision, and decides when to check
 * again. parse reads update_type, latest and app_store_url, using defaults where they are missing.
 * It then passes the prompt object to pickPrompt, which picks a language and trims and caps each
 * text field. shouldRecheck skips repeat checks inside a one-day cooldown unless the cached type
 * is required, and compare orders dotted version strings.
 */
package com.belmevo.app.data.remote

import kotlin.math.max
import org.json.JSONObject

/**
 * 根据服务端回包的 app 字段判定 update gate。
 *
 * 实现保持纯函数（无 Android 依赖），仅靠 org.json。
 */
object AppVersionGate {

    const val COOLDOWN_SECONDS = 24L * 60L * 60L

    /**
     * required 每次都重新检查；其他类型距上次检查满 COOLDOWN_SECONDS 才重新检查。
     */
    fun shouldRecheck(cachedType: String, lastCheckEpochSec: Long, nowEpochSec: Long): Boolean {
        if (cachedType == "required") return true
        // Example: a last check at 1000 and now at 87400 gives a gap of exactly 86,400, so this
        // returns true; one second earlier, it returns false.
        return nowEpochSec - lastCheckEpochSec >= COOLDOWN_SECONDS
    }

    /**
     * 标准 dotted-int 比较：左 > 右返回 1，相等 0，左 < 右 -1。
     * 非数字段和缺失段按 0 处理。
     */
    fun compare(left: String, right: String): Int {
        // A part such as "3b" becomes 0, not 3.
        val l = left.split('.').map { it.toIntOrNull() ?: 0 }
        val r = right.split('.').map { it.toIntOrNull() ?: 0 }
        val n = max(l.size, r.size)
        for (i in 0 until n) {
            val lv = l.getOrNull(i) ?: 0
            val rv = r.getOrNull(i) ?: 0
            // Example: "1.10" vs "1.9" compares 10 with 9 at index 1 and returns 1; "1.0" vs "1"
            // pads the shorter list with 0 and returns 0.
            if (lv - rv != 0) return if (lv > rv) 1 else -1
        }
        return 0
    }

    /**
     * 解析回包的 app 字段，按当前语言挑选文案。
     * fallbackCta / fallbackFooter 在 prompt 的 cta / footer 为空时兜底。
     */
    fun parse(
        body: JSONObject,
        isZh: Boolean,
        fallbackUrl: String = DEFAULT_PLAY_STORE_URL,
        fallbackCta: String,
        fallbackFooter: String,
    ): Decision {
        val app = body.optJSONObject("app")
        // A missing app object or a blank field gives "none", so required and recommended both
        // come out false.
        val type = app?.optString("update_type")?.takeIf { it.isNotBlank() } ?: "none"
        val latest = app?.optString("latest")?.takeIf { it.isNotBlank() } ?: "?"
        val url = app?.optString("app_store_url")?.takeIf { it.isNotBlank() } ?: fallbackUrl
        val promptObj = app?.optJSONObject("prompt")
        val prompt = pickPrompt(promptObj, isZh, fallbackCta, fallbackFooter)
        // recommended also needs a usable prompt; promptJson still keeps the raw prompt object
        // when pickPrompt returned null.
        return Decision(
            required = type == "required",
            recommended = type == "recommended" && prompt != null,
            latestVersion = latest,
            storeUrl = url,
            updateType = type,
            prompt = prompt,
            promptJson = promptObj?.toString(),
        )
    }

    /** Prompt JSON 走当前语言：zh 选 zh、其他选 en；缺失时退到另一种语言，都缺返回 null。 */
    fun pickPrompt(
        prompt: JSONObject?,
        isZh: Boolean,
        fallbackCta: String,
        fallbackFooter: String,
    ): Prompt? {
        if (prompt == null) return null
        // With isZh false and only a zh block present, the zh block is used.
        val locale = prompt.optJSONObject(if (isZh) "zh" else "en")
            ?: prompt.optJSONObject(if (isZh) "en" else "zh")
            ?: return null
        val title = locale.optString("title").trim()
        // Without a title, the whole prompt is dropped, even if other fields are filled.
        if (title.isEmpty()) return null
        val itemsArr = locale.optJSONArray("items")
        val items = buildList {
            if (itemsArr != null) {
                // Only indices 0 to 7 are read, and blank entries are skipped, so fewer than eight
                // items may remain.
                for (i in 0 until minOf(itemsArr.length(), 8)) {
                    itemsArr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { add(it.take(120)) }
                }
            }
        }
        // The fallback text is cut to 24 characters as well.
        val cta = locale.optString("cta").trim().ifEmpty { fallbackCta }.take(24)
        val footer = locale.optString("footer").trim().ifEmpty { fallbackFooter }.take(40)
        val body = locale.optString("body").trim().take(240)
        return Prompt(title = title.take(80), body = body, items = items, cta = cta, footer = footer)
    }

    data class Prompt(
        val title: String,
        val body: String,
        val items: List<String>,
        val cta: String,
        val footer: String,
    )

    data class Decision(
        val required: Boolean,
        val recommended: Boolean,
        val latestVersion: String,
        val storeUrl: String,
        val updateType: String,
        val prompt: Prompt?,
        val promptJson: String?,
    )

    const val DEFAULT_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.belmevo.app"
}
