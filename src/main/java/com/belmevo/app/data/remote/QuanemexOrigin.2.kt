package com.belmevo.app.data.remote

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.OkHttpClient

/**
 * Routes this client through the Quanemex origin: its resolver, certificate pins, route recovery
 * and route memory; or to the server that [ServerOverride] names, when one is set.
 */
fun OkHttpClient.Builder.quanemexOrigin(): OkHttpClient.Builder =
    serverOverride()
        .dns(QuanemexOrigin.dns)
        .certificatePinner(QuanemexOrigin.pinner)
        .addInterceptor(QuanemexOrigin.recovery)
        .addNetworkInterceptor(QuanemexOrigin.rememberer)

/**
 * Whether [error] or one of its first eight causes is a TLS trust failure: an unverified peer,
 * a failed handshake or a rejected certificate.
 */
fun isOriginTrustFailure(error: Throwable): Boolean {
    var cause: Throwable? = error
    repeat(8) {
        if (cause is SSLPeerUnverifiedException ||
            cause is SSLHandshakeException ||
            cause is CertificateException
        ) {
            return true
        }
        cause = cause?.cause
    }
    return false
}

/** The address as a dialable IP literal with any IPv6 zone stripped, or `null` if it is not one. */
internal fun textualAddress(address: InetAddress): String? {
    val withZone = address.hostAddress ?: return null
    val bare = withZone.substringBefore('%')
    if (literalAddressBytesOrNull(bare) == null) return null
    return bare
}

/** Like [literalAddressBytesOrNull], but throws for anything that is not an IP literal. */
private fun literalAddressBytes(address: String): ByteArray =
    literalAddressBytesOrNull(address) ?: throw UnknownHostException(address)

/** Network-order bytes of an IPv4 or IPv6 literal, ignoring any zone, or `null`. */
internal fun literalAddressBytesOrNull(address: String): ByteArray? {
    val bare = address.substringBefore('%').trim()
    ipv4Bytes(bare)?.let { return it }
    return ipv6Bytes(bare)
}

private fun ipv4Bytes(address: String): ByteArray? {
    val parts = address.split('.')
    if (parts.size != 4) return null

    return ByteArray(4) { index ->
        val part = parts[index]
        // Leading zeros are rejected.
        if (part.isEmpty() || part.length > 3 || (part.length > 1 && part.startsWith("0"))) {
            return null
        }
        val value = part.toIntOrNull() ?: return null
        if (value !in 0..255) return null
        value.toByte()
    }
}

private fun ipv6Bytes(raw: String): ByteArray? {
    if (!raw.contains(':')) return null
    val colons = raw.count { it == ':' }
    if (colons > 7 && !raw.contains("::")) return null

    // An embedded IPv4 tail is rewritten as two hex words.
    var address = raw
    raw.substringAfterLast(':', "").takeIf { '.' in it }?.let { embedded ->
        val v4 = ipv4Bytes(embedded) ?: return null
        if (!raw.endsWith(":$embedded")) return null
        address = raw.removeSuffix(embedded) +
            "%x:%x".format(
                ((v4[0].toInt() and 0xFF) shl 8) or (v4[1].toInt() and 0xFF),
                ((v4[2].toInt() and 0xFF) shl 8) or (v4[3].toInt() and 0xFF),
            )
    }

    if (':' !in address) return null
    val gap = address.indexOf("::")
    if (gap != address.lastIndexOf("::")) return null
    val sides = if (gap >= 0) address.split("::", limit = 2) else listOf(address)
    val head = sides[0].split(':').filter(String::isNotEmpty)
    val tail = if (sides.size == 2) sides[1].split(':').filter(String::isNotEmpty) else emptyList()
    if (sides.size == 1 && head.size != 8) return null
    if (sides.size == 2 && head.size + tail.size >= 8) return null

    val words = if (sides.size == 2) {
        head + List(8 - head.size - tail.size) { "0" } + tail
    } else {
        head
    }
    if (words.size != 8) return null

    return ByteArray(16) { index ->
        val value = words[index / 2].let { part ->
            if (part.isEmpty() || part.length > 4) return null
            part.toIntOrNull(16) ?: return null
        }
        if (index % 2 == 0) (value ushr 8).toByte() else (value and 0xFF).toByte()
    }
}

/** A one-question recursive DNS query for [host] with the given record [type]; empty if a label is invalid. */
fun quanemexDnsQuery(id: Int, host: String, type: Int): ByteArray {
    val packet = ArrayList<Byte>(64)
    fun u16(value: Int) {
        packet.add(((value ushr 8) and 0xFF).toByte())
        packet.add((value and 0xFF).toByte())
    }

    u16(id and 0xFFFF)
    u16(0x0100)                // recursion desired, nothing else
    u16(1)                     // one question
    u16(0)
    u16(0)
    u16(0)
    host.trim('.').split('.').filter(String::isNotEmpty).forEach { label ->
        val bytes = label.toByteArray(Charsets.US_ASCII)
        if (bytes.isEmpty() || bytes.size > 63) return ByteArray(0)
        packet.add(bytes.size.toByte())
        bytes.forEach(packet::add)
    }
    packet.add(0)
    u16(type)
    u16(1)                     // class IN
    return packet.toByteArray()
}

/** The A or AAAA addresses of the given record [type] in a DNS response; empty for error responses. */
fun quanemexDnsAnswers(message: ByteArray, type: Int): List<String> {
    if (message.size < 12 || type <= 0) return emptyList()
    val flags = dnsU16(message, 2)
    if (flags < 0 || flags and 0x8000 == 0 || flags and 0x7800 != 0 || flags and 0x0200 != 0 ||
        flags and 0x000F != 0
    ) {
        return emptyList()
    }
    var index = 12
    val questions = dnsU16(message, 4)
    val answers = dnsU16(message, 6)
    if (questions !in 0..64 || answers !in 0..64) return emptyList()
    repeat(questions) {
        index = skipDnsName(message, index)
        index += 4
    }
    val result = ArrayList<String>()
    repeat(answers) {
        index = skipDnsName(message, index)
        if (index + 10 > message.size) return result
        val answerType = dnsU16(message, index)
        val length = dnsU16(message, index + 8)
        index += 10
        if (length < 0 || index + length > message.size) return result
        if (answerType == type) when (type) {
            1 -> if (length == 4) {
                result.add((0 until 4).joinToString(".") { (message[index + it].toInt() and 0xFF).toString() })
            }

            28 -> if (length == 16) {
                result.add((0 until 16 step 2).joinToString(":") {
                    (((message[index + it].toInt() and 0xFF) shl 8) or (message[index + it + 1].toInt() and 0xFF))
                        .toString(16)
                })
            }
        }
        index += length
    }
    return result
}

/** Sends one UDP query and only accepts an answer carrying the same id. */
internal fun queryDns(server: String, host: String, type: Int, timeoutMs: Int): List<String> {
    return try {
        if (timeoutMs <= 0) return emptyList()
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            val id = (System.nanoTime() and 0xFFFF).toInt()
            val query = quanemexDnsQuery(id, host, type)
            if (query.isEmpty()) return emptyList()
            val address = ipv4Bytes(server) ?: return emptyList()
            socket.send(DatagramPacket(query, query.size, InetAddress.getByAddress(address), 53))
            val buffer = ByteArray(512)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val response = buffer.copyOf(packet.length)
            if (response.size < 12) return emptyList()
            if ((((response[0].toInt() and 0xFF) shl 8) or (response[1].toInt() and 0xFF)) != id) {
                return emptyList()
            }
            quanemexDnsAnswers(response, type)
        }
    } catch (e: Exception) {
        emptyList()
    }
}

private fun dnsU16(message: ByteArray, index: Int): Int =
    if (index < 0 || index + 1 >= message.size) {
        -1
    } else {
        ((message[index].toInt() and 0xFF) shl 8) or (message[index + 1].toInt() and 0xFF)
    }

private fun skipDnsName(message: ByteArray, start: Int): Int {
    var index = start
    var labels = 0
    while (index < message.size && labels++ < 128) {
        val length = message[index].toInt() and 0xFF
        when {
            length == 0 -> return index + 1
            length and 0xC0 == 0 -> {
                val next = index + 1 + length
                if (next > message.size) return message.size
                index = next
            }
            length and 0xC0 == 0xC0 && index + 1 < message.size -> return index + 2
            else -> return message.size
        }
    }
    return message.size
}
