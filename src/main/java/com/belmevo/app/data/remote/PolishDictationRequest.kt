/*
 * Sends dictated text, its optional app category and any cleaned hotwords as JSON to the dictation
 * polish endpoint, and turns the reply into a result through RemoteDictationPolish.resolve. A
 * non-200 status, a missing body, bad JSON or any other exception gives null instead of throwing.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteDictationPolish
import com.belmevo.app.ui.remote.RemoteDictationPolishResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun QuanemexCloudAPI.polishDictationRequest(
    text: String,
    appCategory: String?,
    hotwords: List<String>,
    account: SubscriptionAccount,
): RemoteDictationPolishResult? = try {
    val body = JSONObject()
        .put("text", text)
        .put("appCategory", appCategory)
    // When cleaning leaves the list empty, the "hotwords" key is left out entirely.
    val cleanHotwords = RemoteDictationPolish.hotwords(hotwords)
    if (cleanHotwords.isNotEmpty()) body.put("hotwords", JSONArray(cleanHotwords))
    val req = Request.Builder().url("https://api.service.example/api/v1/dictation/polish").addAuth(account)
        .post(body.toString().toRequestBody(QuanemexCloudAPI.JSON_TYPE))
        .build()
    dictationPolishClient.newCall(req).execute().use { response ->
        if (response.code != 200) return@use null
        val json = JSONObject(response.body?.string() ?: return@use null)
        // The account is checked again after the reply arrives; if that throws, the generic catch
        // below turns it into null.
        checkRequestAccount(account)
        // Absent or JSON-null fields are passed as null, because optString and optBoolean would
        // otherwise return "" and false.
        RemoteDictationPolish.resolve(
            text,
            if (json.has("text") && !json.isNull("text")) json.optString("text") else null,
            if (json.has("changed") && !json.isNull("changed")) json.optBoolean("changed") else null,
        )
    }
} catch (cancelled: CancellationException) {
    // Only propagate cancellation when the calling job itself is no longer active
    if (currentCoroutineContext()[Job]?.isActive == false) throw cancelled else null
} catch (_: Exception) {
    // This also covers network errors and JSON parse failures.
    null
}
