/*
 * Stores a window's start index and optional total as a small JSON object, written atomically.
 */
package com.belmevo.app.data.local

import org.json.JSONObject
import java.io.File

// ===================== 窗口信息文件 =====================

private fun saveWindow(file: File, startIndex: Int, total: Int?) {
    runCatching {
        val o = JSONObject()
        // A negative start is clamped, so -3 is stored as 0.
        o.put("startIndex", startIndex.coerceAtLeast(0))
        // A null or negative total leaves the key out.
        if (total != null && total >= 0) o.put("total", total)
        AgentTranscriptCache.writeTextAtomically(file, o.toString())
    }
}
