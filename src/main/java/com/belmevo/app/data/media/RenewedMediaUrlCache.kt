/*
 * Each method holds the instance lock, so threads share one map safely. A URL with no object key
 * is never stored or found. The same object under two accounts gets two separate entries.
 */
package com.belmevo.app.data.media

/**
 * 进程内缓存:账号 + 对象 key → 续期后的媒体 URL。
 * 读取时按 MediaRenewalPolicy 丢弃需要续期的条目,超出容量时按 LRU 淘汰。
 */
class RenewedMediaUrlCache(private val capacity: Int = 256) {
    /**
     * The true flag orders entries by access. After each insert, the least recently read or
     * written entry is dropped once size exceeds capacity.
     */
    private val entries = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
            size > capacity
    }

    @Synchronized
    fun get(account: String, url: String, nowSec: Long = System.currentTimeMillis() / 1000L): String? {
        val k = key(account, url) ?: return null
        val hit = entries[k] ?: return null
        // An expired hit is removed right away, which frees its slot.
        if (MediaRenewalPolicy.needsRenewal(hit, nowSec)) {
            entries.remove(k)
            return null
        }
        return hit
    }

    @Synchronized
    fun put(account: String, url: String, fresh: String) {
        val k = key(account, url) ?: return
        entries[k] = fresh
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    private fun key(account: String, url: String): String? =
        MediaUrlKind.objectKey(url)?.let { "$account|$it" }
}
