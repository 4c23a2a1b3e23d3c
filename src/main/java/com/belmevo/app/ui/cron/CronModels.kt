package com.belmevo.app.ui.cron

import org.json.JSONObject

/** 解析 JSON 中可能出现 null 的数值字段，null 或非正值视为无效 */
fun JSONObject.optLongOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    val v = optLong(key)
    // Zero, negative and unparsable values (read as 0) all return null.
    return if (v > 0) v else null
}
