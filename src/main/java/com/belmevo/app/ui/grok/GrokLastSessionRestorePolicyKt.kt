/*
 * Converts session records between the local cache type and the network API type, in both
 * directions.
 */
@file:JvmName("GrokLastSessionRestorePolicyKt")

package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI

/**
 * A null presence or activity becomes "idle" here, while asCached copies them unchanged. A cache
 * round trip can therefore turn null into "idle".
 */
fun GrokCachedSession.asSession(): QuanemexCloudAPI.GrokSession =
    QuanemexCloudAPI.GrokSession(
        key = key, displayName = displayName, status = status, cwd = cwd,
        presence = presence ?: "idle", activity = activity ?: "idle",
        lastActiveAt = lastActiveAt, updatedAt = updatedAt,
        sourceDeviceId = sourceDeviceId,
    )

fun QuanemexCloudAPI.GrokSession.asCached(): GrokCachedSession =
    GrokCachedSession(
        key = key, displayName = displayName, cwd = cwd, status = status,
        presence = presence, activity = activity, lastActiveAt = lastActiveAt,
        updatedAt = updatedAt, sourceDeviceId = sourceDeviceId,
    )
