package com.belmevo.app.data.remote

import com.belmevo.app.data.model.SkillPreference
import com.belmevo.app.data.model.SubscriptionInfo
import com.belmevo.app.data.subscription.GooglePlayPurchase
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.subscription.SubscriptionPayload
import java.util.TimeZone
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {

    // Ring preorder
    suspend fun ringPreorder(source: String): RingPreorderResult {
        val json = JSONObject().apply { put("source", source) }
        val result = post("/api/v1/ring/preorder", json)
        return RingPreorderResult(
            already = result.optBoolean("already", false),
            email = result.optString("email", "")
        )
    }

    suspend fun membershipArrivals(account: SubscriptionAccount?): JSONObject {
        return get("/api/v1/billing/membership-arrivals", account = account)
    }

    /** Marks a membership arrival as consumed and returns its `arrival` object, if any. */
    suspend fun consumeMembershipArrival(id: String, account: SubscriptionAccount?): JSONObject? {
        val result = post("/api/v1/billing/membership-arrivals/$id/consume", JSONObject(), account = account)
        // Null when the response carries no "arrival" object.
        return result.optJSONObject("arrival")
    }

    suspend fun getSubscription(): SubscriptionInfo {
        val json = get("/api/v1/billing/subscription")
        // A payload that decode rejects as null surfaces as IllegalStateException, not as an empty
        // SubscriptionInfo.
        return SubscriptionPayload.decode(json)
            ?: throw IllegalStateException("Subscription response is incomplete")
    }

    suspend fun getUsage(): JSONObject {
        return get("/api/v1/billing/usage")
    }

    suspend fun createCheckout(planId: String, account: SubscriptionAccount? = null): String {
        val json = JSONObject().apply { put("plan", planId) }
        val result = post("/api/v1/billing/checkout", json, account = account)
        // Returns an empty string when the response has no url, so callers must check for empty
        // before opening it.
        return result.optString("url", "")
    }

    suspend fun getPortalUrl(account: SubscriptionAccount? = null): String {
        val result = post("/api/v1/billing/portal", account = account)
        return result.optString("url", "")
    }

    suspend fun verifyGooglePlayPurchase(
        endpointPath: String,
        purchase: GooglePlayPurchase,
        account: SubscriptionAccount
    ): JSONObject {
        // Both checks keep a caller-supplied path from naming another host for the purchase token.
        // A failing check throws IllegalArgumentException before any request is made.
        require(endpointPath.startsWith("/api/")) { "Play verifier path must be relative" }
        require(!endpointPath.contains("://")) { "Play verifier path must not contain a host" }
        val json = JSONObject()
            .put("productId", purchase.productId)
            .put("purchaseToken", purchase.purchaseToken)
            .apply {
                // A null orderId is left out of the body rather than sent as JSON null.
                purchase.orderId?.let { put("orderId", it) }
                put("packageName", purchase.packageName)
            }
        return post(endpointPath, json, account = account)
    }

    suspend fun getAccountStats(): AccountStats {
        return parseAccountStats(getAccountStatsJson())
    }

    /** Raw `/api/v1/account/stats` body; `tz` is the local UTC offset in minutes. */
    suspend fun getAccountStatsJson(): JSONObject {
        // The offset at the current instant includes daylight saving. Milliseconds divide to
        // minutes, e.g. UTC+5:30 gives 19,800,000 / 60000 = 330, and UTC-8 gives -480.
        val tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        return get("/api/v1/account/stats?tz=$tzOffset")
    }

    /** Maps [getAccountStatsJson] output to [AccountStats]. */
    fun parseAccountStats(json: JSONObject): AccountStats {
        val heatmap = buildList {
            // A missing heatmap array yields an empty list. A non-object entry, or one without
            // "day", throws JSONException.
            val arr = json.optJSONArray("heatmap") ?: return@buildList
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                add(
                    UsageHeatmapDay(
                        day = d.getString("day"),
                        voiceChars = d.optInt("voiceChars"),
                        codingTurns = d.optInt("codingTurns"),
                        level = d.optInt("level"),
                        ccTurns = if (d.has("ccTurns") && !d.isNull("ccTurns")) d.optInt("ccTurns") else null,
                        codexTurns = if (d.has("codexTurns") && !d.isNull("codexTurns")) d.optInt("codexTurns") else null,
                        grokTurns = if (d.has("grokTurns") && !d.isNull("grokTurns")) d.optInt("grokTurns") else null,
                        cursorTurns = if (d.has("cursorTurns") && !d.isNull("cursorTurns")) d.optInt("cursorTurns") else null,
                    )
                )
            }
        }

        // "voice" and "level" are required, so getJSONObject throws if either is absent. "usage"
        // and "coding" become null instead.
        val v = json.getJSONObject("voice")
        val voice = UsageVoiceStats(
            totalChars = v.optInt("totalChars"),
            totalWords = v.optInt("totalWords"),
            totalCount = v.optInt("totalCount"),
            monthChars = v.optInt("monthChars"),
            bleShare = v.optDouble("bleShare", 0.0),
            savedMinutes = v.optInt("savedMinutes"),
            savedSeconds = v.optInt("savedSeconds"),
            streakDays = v.optInt("streakDays"),
        )

        val app = json.optJSONObject("usage")?.let { u ->
            UsageAppStats(
                activeDays = u.optInt("activeDays"),
                currentStreak = u.optInt("currentStreak"),
                monthActiveDays = u.optInt("monthActiveDays"),
            )
        }

        val coding = json.optJSONObject("coding")?.let { c ->
            UsageCodingStats(
                activeDays = c.optInt("activeDays"),
                sessions = c.optInt("sessions"),
                longestStreak = c.optInt("longestStreak"),
                currentStreak = c.optInt("currentStreak"),
                ccShare = c.optDouble("ccShare", 0.0),
                codexShare = if (c.has("codexShare") && !c.isNull("codexShare")) c.optDouble("codexShare") else null,
                grokShare = if (c.has("grokShare") && !c.isNull("grokShare")) c.optDouble("grokShare") else null,
                cursorShare = if (c.has("cursorShare") && !c.isNull("cursorShare")) c.optDouble("cursorShare") else null,
                topModel = if (c.isNull("topModel")) null else c.optString("topModel"),
            )
        }

        val lv = json.getJSONObject("level")
        val level = UsageLevelInfo(
            current = lv.optInt("current", 1),
            progress = lv.optDouble("progress", 0.0),
        )

        return AccountStats(
            heatmap = heatmap,
            voice = voice,
            app = app,
            coding = coding,
            level = level,
        )
    }

    // ── Skill Preferences ──────────────────────────────────────────────────

    suspend fun getSkillPreferences(mode: String): List<SkillPreference> {
        val json = get("/api/v1/skills/device-preferences?mode=$mode")
        // A missing "preferences" array yields an empty list.
        val arr = json.optJSONArray("preferences") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            SkillPreference(
                skillId = obj.optString("skillId", ""),
                enabled = obj.optBoolean("enabled", true),
                mode = obj.optString("mode", mode),
            )
        }
    }

    suspend fun updateSkillPreferences(preferences: List<SkillPreference>) {
        val arr = JSONArray()
        preferences.forEach { pref ->
            arr.put(
                JSONObject().apply {
                    put("skillId", pref.skillId)
                    put("enabled", pref.enabled)
                    put("mode", pref.mode)
                }
            )
        }
        val json = JSONObject().apply { put("preferences", arr) }
        put("/api/v1/skills/device-preferences", json)
    }

}
