/*
 * Turns Gson objects from the remote API into session, bootstrap, signal credential and ICE server
 * values, rejecting malformed input through RemoteWireJson checks. bootstrap builds a session from
 * the nested session object and parses the required top-level iceServers. It adds an optional
 * signalCredential through credential, which can carry its own iceServers. Optional fields may be
 * absent or JSON null, but a present field of the wrong JSON type is rejected.
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.abs

object RemoteApiParser {
    fun session(root: JsonObject): RemoteCloudSession {
        val session = RemoteCloudSession(
            id = RemoteWireJson.text(root, "id"),
            hostId = RemoteWireJson.text(root, "hostId"),
            controllerDeviceId = RemoteWireJson.text(root, "controllerDeviceId"),
            state = RemoteWireJson.text(root, "state"),
            scopes = RemoteWireJson.array(root, "scopes").map { RemoteWireJson.string(it) },
            pathType = RemoteWireJson.optionalText(root, "pathType"),
            closeReason = RemoteWireJson.optionalText(root, "closeReason"),
            createdAt = RemoteWireJson.optionalText(root, "createdAt"),
            region = RemoteWireJson.optionalText(root, "region"),
            connectedAt = RemoteWireJson.optionalText(root, "connectedAt"),
            closedAt = RemoteWireJson.optionalText(root, "closedAt"),
            hostFeatures = root.get("negotiatedCapabilities")
                ?.takeUnless { it.isJsonNull }?.let { value ->
                    RemoteWireJson.requireWire(value.isJsonObject)
                    // hostFeatures stays null when negotiatedCapabilities or its hostFeatures
                    // entry is absent or JSON null, and an empty array gives an empty list.
                    value.asJsonObject.get("hostFeatures")?.takeUnless { it.isJsonNull }
                        ?.let { features ->
                        RemoteWireJson.requireWire(features.isJsonArray)
                        features.asJsonArray.map { RemoteWireJson.string(it) }
                    }
                }
        )
        // This runs after construction, so required ids that parse but are empty strings still
        // reject the whole session.
        RemoteWireJson.requireWire(
            session.id.isNotEmpty() && session.hostId.isNotEmpty() &&
                session.controllerDeviceId.isNotEmpty()
        )
        return session
    }

    fun bootstrap(root: JsonObject): RemoteSessionBootstrap =
        RemoteSessionBootstrap(
            session = session(RemoteWireJson.obj(root, "session")),
            iceServers = iceServers(RemoteWireJson.array(root, "iceServers")),
            signalCredential = root.get("signalCredential")
                ?.takeUnless { it.isJsonNull }?.let {
                    RemoteWireJson.requireWire(it.isJsonObject)
                    credential(it.asJsonObject)
                }
        )

    fun credential(root: JsonObject): RemoteSignalCredential {
        val expiresAt = root.get("signalTokenExpiresAt")
        // invalid() must not return, since the lines below use expiresAt as non-null.
        if (expiresAt == null) RemoteWireJson.invalid()
        // The bound rejects values that are not finite: a literal such as 1e400 reads as infinity
        // and fails, and NaN fails because every comparison with it is false.
        RemoteWireJson.requireWire(
            expiresAt.isJsonPrimitive && expiresAt.asJsonPrimitive.isNumber &&
                abs(expiresAt.asDouble) <= Double.MAX_VALUE
        )
        return RemoteSignalCredential(
            signalToken = RemoteWireJson.text(root, "signalToken"),
            signalTokenExpiresAt = expiresAt.asDouble,
            iceServers = root.get("iceServers")?.takeUnless { it.isJsonNull }?.let { value ->
                RemoteWireJson.requireWire(value.isJsonArray)
                iceServers(value.asJsonArray)
            }
        )
    }

    private fun iceServers(array: JsonArray): List<RemoteIceServer> = array.map {
        // Each entry must be an object with a urls array of strings, while username and credential
        // are optional.
        RemoteWireJson.requireWire(it.isJsonObject)
        val server = it.asJsonObject
        RemoteIceServer(
            urls = RemoteWireJson.array(server, "urls").map { url -> RemoteWireJson.string(url) },
            username = RemoteWireJson.optionalText(server, "username"),
            credential = RemoteWireJson.optionalText(server, "credential")
        )
    }.also {
        // Run the servers through the signal encoder so ones it cannot encode fail here.
        if (it.isNotEmpty()) RemoteSignalCodec.encode(RemoteSignal.IceServers(it))
    }
}
