package com.belmevo.app.data.subscription

import java.time.OffsetDateTime

/** The "updated … ago" line under the usage meters, from the usage snapshot's ISO `updatedAt`. */
object BillingFreshness {
    fun label(updatedAt: String?, zh: Boolean, nowMs: Long = System.currentTimeMillis()): String {
        val at = updatedAt?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
            ?: return if (zh) "用量尚未更新" else "Usage not updated yet"
        // A timestamp slightly ahead of the phone's clock reads as just now.
        val minutes = ((nowMs - at) / 60_000).coerceAtLeast(0)
        return when {
            minutes < 1 -> if (zh) "刚刚更新" else "Updated just now"
            minutes < 60 -> if (zh) "$minutes 分钟前更新" else "Updated $minutes min ago"
            minutes < 24 * 60 -> if (zh) "${minutes / 60} 小时前更新" else "Updated ${minutes / 60} h ago"
            else -> if (zh) "${minutes / (24 * 60)} 天前更新" else "Updated ${minutes / (24 * 60)} d ago"
        }
    }
}
