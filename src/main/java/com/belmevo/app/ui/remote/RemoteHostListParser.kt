/*
 * Turns the "hosts" array of a JSON object into RemoteHost values and drops every entry whose
 * revokedAt is non-blank. Required fields go through requiredString and requiredBoolean. These
 * throw JSONException on a missing or wrongly typed value, so one bad entry aborts the whole
 * parse. Optional text goes through nullableString, which maps absent, JSON null or blank values
 * to null.
 */
package com.belmevo.app.ui.remote

import org.json.JSONException
import org.json.JSONObject

object RemoteHostListParser {
    fun parse(json: JSONObject): List<RemoteHost> {
        val hosts = json.getJSONArray("hosts")
        val result = mutableListOf<RemoteHost>()
        for (i in 0 until hosts.length()) {
            val item = hosts.getJSONObject(i)
            // A revoked host is left out entirely, so the revokedAt stored below is always null.
            if (nullableString(item, "revokedAt") != null) {
                continue // revoked — skip
            }
            // optJSONObject yields null when availability is absent or not an object, which leaves
            // availability null.
            val avail = item.optJSONObject("availability")
            // reachable prefers presenceReachable, then reachable, then online, so an entry with
            // only online=true gets reachable=true. claimReady also falls back to online, but
            // through optBoolean, which defaults to false instead of throwing.
            result.add(
                RemoteHost(
                    id = item.requiredString("id"),
                    displayName = item.requiredString("displayName"),
                    platform = nullableString(item, "platform") ?: "unknown",
                    appVersion = nullableString(item, "appVersion"),
                    lastSeenAt = item.requiredString("lastSeenAt"),
                    revokedAt = nullableString(item, "revokedAt"),
                    online = item.requiredBoolean("online"),
                    reachable = if (!item.isNull("presenceReachable")) item.requiredBoolean("presenceReachable")
                        else if (!item.isNull("reachable")) item.requiredBoolean("reachable")
                        else item.requiredBoolean("online"),
                    presenceExpiresAt = if (!item.isNull("presenceExpiresAt")) item.getDouble("presenceExpiresAt") else null,
                    availability = avail?.let {
                        // optString gives an empty state when "state" is absent.
                        // missingPermissions stays null without an array.
                        RemoteHostAvailability(
                            state = it.optString("state"),
                            missingPermissions = it.optJSONArray("missingPermissions")
                                ?.let { arr ->
                                    val list = mutableListOf<String>()
                                    for (j in 0 until arr.length()) list.add(arr.optString(j))
                                    list
                                },
                        )
                    },
                    coverSha256 = nullableString(item, "coverSha256"),
                    coverUpdatedAt = nullableString(item, "coverUpdatedAt"),
                    coverUrl = nullableString(item, "coverUrl"),
                    hardwareName = nullableString(item, "hardwareName"),
                    hardwareModel = nullableString(item, "hardwareModel"),
                    osVersion = nullableString(item, "osVersion"),
                    metadataUpdatedAt = nullableString(item, "metadataUpdatedAt"),
                    claimReady = if (!item.isNull("claimReady")) item.requiredBoolean("claimReady") else item.optBoolean("online", false),
                    computerOnline = if (!item.isNull("computerOnline")) item.requiredBoolean("computerOnline") else null,
                    hostFeatures = item.optJSONArray("hostFeatures")?.let { arr ->
                        val list = mutableListOf<String>()
                        // Only String elements are kept and others are silently dropped, so ["a",
                        // 3] yields ["a"]. A missing array yields an empty list.
                        for (j in 0 until arr.length()) { arr.opt(j)?.let { if (it is String) list.add(it) } }
                        list
                    } ?: emptyList(),
                    machineId = nullableString(item, "machineId"),
                    activeControllerDeviceId = item.optJSONObject("activeController")?.let { nullableString(it, "deviceId") },
                )
            )
        }
        return result
    }

    private fun JSONObject.requiredString(key: String): String {
        // get throws for an absent key, and the cast rejects non-strings, so a numeric id such as
        // 5 fails here.
        return get(key) as? String ?: throw JSONException("Invalid remote host $key")
    }

    private fun JSONObject.requiredBoolean(key: String): Boolean {
        // A string such as "true" is not a Boolean and is rejected.
        return get(key) as? Boolean ?: throw JSONException("Invalid remote host $key")
    }

    // Blank strings are treated as missing
    private fun nullableString(value: JSONObject, key: String): String? {
        return if (value.isNull(key)) {
            null
        } else {
            // A present non-string value still throws through requiredString. Only blank text
            // becomes null.
            value.requiredString(key).takeIf { it.isNotBlank() }
        }
    }
}
