// Stand-in server (not the real service): the app's unified websocket (`/ws`, client
// websocket/UnifiedWSManager.kt) over a small RFC 6455 frame reader/writer. It authenticates with
// the sign-in token and answers chat sends, history, sessions, gateway RPCs and cron from memory.
package com.belmevo.stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** One open websocket. */
class WsConn(private val socket: Socket, private val input: InputStream, private val out: OutputStream) {
    @Volatile var session: AuthSession? = null
    @Volatile var mode: String = "cloud"
    @Volatile var deviceId: String? = null

    fun send(frame: JsonObject) {
        runCatching { write(0x1, frame.toString().toByteArray(Charsets.UTF_8)) }
    }

    fun close(code: Int, reason: String) {
        runCatching { write(0x8, byteArrayOf((code shr 8).toByte(), code.toByte()) + reason.toByteArray()) }
        runCatching { socket.close() }
    }

    @Synchronized
    private fun write(opcode: Int, payload: ByteArray) {
        val head = ByteArrayOutputStream()
        head.write(0x80 or opcode)
        when {
            payload.size < 126 -> head.write(payload.size)
            payload.size < 65536 -> { head.write(126); head.write(payload.size shr 8); head.write(payload.size and 0xff) }
            else -> { head.write(127); for (i in 7 downTo 0) head.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        out.write(head.toByteArray())
        out.write(payload)
        out.flush()
    }

    /** Reads messages until the peer closes; text messages go to [onText], binary ones to [onBinary] when given. */
    fun run(onText: (String) -> Unit, onBinary: ((ByteArray) -> Unit)? = null) {
        val message = ByteArrayOutputStream()
        var binary = false
        while (true) {
            val b0 = input.read()
            val b1 = input.read()
            if (b0 < 0 || b1 < 0) return
            var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
            else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or input.read().toLong() } }
            // A frame without the mask bit is taken as it is here, whereas RFC 6455 has the server
            // fail the connection when a client frame arrives unmasked.
            val mask = if (b1 and 0x80 != 0) StandInServer.readExactly(input, 4) else null
            // The 64-bit length is cut to Int by toInt here, so a length past Int range gives a
            // wrong or negative size, whereas RFC 6455 allows payload lengths up to 63 bits.
            val payload = StandInServer.readExactly(input, len.toInt())
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Reserved opcodes and set RSV bits are passed over without closing the socket,
            // whereas RFC 6455 fails the connection for them. An unsolicited pong, opcode 0xA, is
            // ignored here as the RFC also does.
            when (b0 and 0x0f) {
                0x0, 0x1, 0x2 -> {
                    if (b0 and 0x0f != 0x0) binary = b0 and 0x0f == 0x2
                    message.write(payload)
                    if (b0 and 0x80 != 0) {
                        // Text that is not valid UTF-8 is decoded with replacement characters and
                        // handed on, whereas RFC 6455 has the endpoint fail the connection on
                        // invalid UTF-8 in a text message.
                        if (binary && onBinary != null) onBinary(message.toByteArray()) else onText(message.toString("UTF-8"))
                        message.reset()
                    }
                }
                0x8 -> { runCatching { write(0x8, payload) }; return }
                0x9 -> write(0xA, payload)
            }
        }
    }
}

class SocketHub(private val server: StandInServer) {
    private val conns = CopyOnWriteArrayList<WsConn>()

    /** The signed-in sockets of [account] (in [mode], when given). */
    fun of(account: Account, mode: String? = null): List<WsConn> =
        conns.filter { it.session?.account == account && (mode == null || it.mode == mode) }

    fun closeAll() = conns.forEach { it.close(1001, "server stopped") }

    /** Ends every socket of [session] (signed out elsewhere or revoked). */
    fun kick(account: Account, deviceId: String, reason: String) = of(account).filter { it.deviceId == deviceId }.forEach {
        it.send(obj("type" to "kicked", "reason" to reason))
        it.close(if (reason == "kicked") 4010 else 4011, reason)
    }

    fun upgrade(call: Call): Reply = accept(call, track = true) { conn, frame -> handle(conn, JsonParser.parseString(frame).asJsonObject) }

    /** A websocket whose text messages go to [onText]; it is not one of the app's unified sockets. */
    fun raw(call: Call, onText: (String) -> Unit): Reply = accept(call, track = false) { _, text -> onText(text) }

    /** A websocket that also takes binary messages (audio): text to [onText], binary to [onBinary]. */
    fun stream(call: Call, onBinary: (ByteArray) -> Unit, onText: (WsConn, String) -> Unit): Reply = accept(call, false, onBinary, onText)

    private fun accept(call: Call, track: Boolean, onBinary: ((ByteArray) -> Unit)? = null, onText: (WsConn, String) -> Unit): Reply {
        val key = call.header("sec-websocket-key")
        if (call.header("upgrade")?.lowercase() != "websocket" || key == null) throw HttpError(426, "upgrade_required")
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
        val out = call.socket.getOutputStream()
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        val conn = WsConn(call.socket, call.input, out)
        if (track) conns += conn
        try {
            conn.run({ text -> runCatching { onText(conn, text) } }, onBinary)
        } catch (_: IOException) {
        } finally {
            conns -= conn
            conn.session?.let { s -> conn.deviceId?.let { server.cloud.of(s.account).deviceOffline(it) } }
            runCatching { call.socket.close() }
        }
        return Reply.Upgraded
    }

    private fun handle(conn: WsConn, frame: JsonObject) {
        val type = frame.str("type")
        if (type == "auth") return authenticate(conn, frame)
        if (type == "ping") return conn.send(obj("type" to "pong"))
        val session = conn.session ?: return conn.send(obj("type" to "auth_error", "message" to "not authenticated"))
        val user = server.cloud.of(session.account)
        val mode = conn.mode
        when (type) {
            "message" -> user.turn(mode, frame, conn)
            "get_history" -> {
                val key = frame.str("sessionKey") ?: "main"
                conn.send(obj("type" to "history", "requestId" to frame.str("requestId"), "sessionKey" to key,
                    "messages" to user.chat(mode, key)?.messages.orEmpty(), "source" to "server"))
            }
            "get_sessions" -> conn.send(obj("type" to "sessions", "requestId" to frame.str("requestId"), "sessions" to user.sessionList(mode)))
            "delete_session" -> frame.str("sessionKey")?.let { user.chats(mode).remove(it) }
            "reset_session" -> frame.str("sessionKey")?.let { user.chat(mode, it)?.messages?.clear() }
            "gateway_rpc" -> {
                val result = runCatching { user.rpc(mode, frame.str("method").orEmpty(), frame.objOrNull("params") ?: JsonObject()) }
                conn.send(obj("type" to "gateway_rpc_result", "id" to frame.str("id"), "ok" to result.isSuccess,
                    "payload" to result.getOrNull(), "error" to result.exceptionOrNull()?.message))
            }
            "cron" -> conn.send(user.cron(mode, frame))
            "mark_read" -> user.unread.remove(frame.str("mode") ?: mode)
            "device_tools_register" -> user.deviceTools[conn.deviceId.orEmpty()] = frame.arrOrEmpty("tools")
            "tool_result" -> user.toolResult(frame)
            "context_update" -> user.docs["ws:context:${conn.deviceId}"] = frame
        }
    }

    private fun authenticate(conn: WsConn, frame: JsonObject) {
        val session = try {
            server.auth.session(frame.str("token"))
        } catch (e: HttpError) {
            conn.send(obj("type" to "auth_error", "message" to (e.body.str("message") ?: "auth failed")))
            if (e.body.str("error") == "device_session_stale") {
                conn.send(obj("type" to "kicked", "reason" to "session_expired"))
                conn.close(4011, "session_expired")
            } else {
                conn.close(1008, "auth failed")
            }
            return
        }
        val user = server.cloud.of(session.account)
        val mode = frame.str("connectionMode") ?: "cloud"
        if (mode in RELAY_MODES && user.instance(mode) == null) {
            conn.send(obj("type" to "error", "message" to "No instance for $mode"))
            return conn.close(4004, "no instance")
        }
        val deviceId = frame.str("deviceId")
        if (deviceId != null && user.devices[deviceId]?.str("revokedAt") != null) {
            conn.send(obj("type" to "kicked", "reason" to "kicked"))
            return conn.close(4010, "kicked")
        }
        conn.session = session
        conn.mode = mode
        conn.deviceId = deviceId
        deviceId?.let { user.deviceSeen(it, frame, online = true) }
        conn.send(obj(
            "type" to "auth_ok", "connectionMode" to mode, "pluginConnected" to true, "readOnly" to user.readOnly(mode),
            "availableModes" to user.availableModes(),
            "modes" to obj(
                "relay" to obj("available" to (user.instance("myopenclaw") != null), "instanceCount" to listOfNotNull(user.instance("myopenclaw")).size),
                "hermes" to obj("available" to (user.instance("myhermes") != null), "instanceCount" to listOfNotNull(user.instance("myhermes")).size),
            ),
            "unread" to user.unread.toMap(),
        ))
    }

    companion object {
        val RELAY_MODES = setOf("myopenclaw", "myhermes")
    }
}
