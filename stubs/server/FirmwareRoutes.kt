// Stand-in server (not the real service): device firmware. It offers the releases published to it
// (StandInServer.publishFirmware, from tests or a caller of the server): the check compares the
// device's version with the newest release for its hardware revision, and the image is served
// under downloads.example, a host the app takes images from.
package com.belmevo.stubs.server

/** One firmware image the server offers for devices with [hardwareRevision]. */
class FirmwareRelease(val hardwareRevision: String, val version: String, val image: ByteArray, val changelog: String?)

internal fun firmwareRoutes(server: StandInServer) = Routes().apply {
    get("/api/v1/firmware/latest") { call ->
        server.user(call)
        val board = call.query["hardware_revision"] ?: throw HttpError(400, "hardware_revision_required")
        val current = call.query["current_version"] ?: throw HttpError(400, "current_version_required")
        val release = server.firmware[board]
        if (release == null || !olderVersion(current, release.version)) return@get ok("update_available" to false)
        ok(
            "update_available" to true,
            "version" to release.version,
            "hardware_revision" to board,
            "url" to "https://downloads.example/firmware/$board/${release.version}.bin",
            "changelog" to release.changelog,
        )
    }
    get("/firmware/{board}/{file}") { call ->
        val release = server.firmware[call.params[0]]?.takeIf { call.params[1] == "${it.version}.bin" }
            ?: throw HttpError(404, "not_found")
        Reply.Bytes(200, "application/octet-stream", release.image)
    }
}

/** Whether version [a] comes before [b], part by part ("1.4.2" < "1.10.0"); a leading "v" is ignored. */
private fun olderVersion(a: String, b: String): Boolean {
    fun parts(v: String) = v.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
    val (x, y) = parts(a) to parts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
        val (p, q) = x.getOrElse(i) { 0 } to y.getOrElse(i) { 0 }
        if (p != q) return p < q
    }
    return false
}
