package com.belmevo.app.ui.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject

val remoteSessionScopes = listOf("view", "input", "audio", "clipboard", "file")

fun createSessionBody(
    hostId: String,
    requestId: String,
    quality: RemoteQualityProfile,
    features: List<String>,
    signalRoomId: String?
): JsonObject = JsonObject().apply {
        addProperty("hostId", hostId)
        addProperty("requestId", requestId)
        add("scopes", JsonArray().also { scopes -> remoteSessionScopes.forEach(scopes::add) })
        // When signalRoomId is null the property is left out rather than sent as JSON null.
        signalRoomId?.let { addProperty("signalRoomId", it) }
        add("requestedCapabilities", JsonObject().apply {
            addProperty("width", quality.maximumDimension)
            // Integer division gives a 16:9 height, for example 1920 becomes 1080 and 1366 becomes
            // 768.
            addProperty("height", quality.maximumDimension * 9 / 16)
            addProperty("fps", quality.fps)
            add("codecs", JsonArray().also { it.add("h264") })
            add("features", JsonArray().also { array -> features.forEach(array::add) })
        })
    }
