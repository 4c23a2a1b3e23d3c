package com.belmevo.app.data.remote

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SNIServerName
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import okhttp3.CertificatePinner
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Origin route recovery for the hosts listed by [QuanemexOriginSelector]:
 * the pinned certificate set, DNS substitution with a recovered address,
 * the recovery and remember interceptors, and an on-disk book of addresses
 * that recently served a pinned certificate.
 */
object QuanemexOrigin {

    /** SPKI pins accepted for the origin hosts. */
    private val PINS: List<String> = listOf(
        "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=",
        "sha256/Vfd95BwDeSQo+NUYxVEEIlvkOlWY2SalKK1lPhzOx78=",
        "sha256/QXnt2YHvdHR3tJYmQIr0Paosp6t/nggsEGD4QJZ3Q0g=",
        "sha256/mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c=",
        "sha256/CLOmM1/OXvSPjw5UOYbAf9GKOxImEp9hhku9W90fHMk=",
        "sha256/kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4=",
        "sha256/vh78KSg1Ry4NaqGDV10w/cTb9VH3BQUZoCWNa93W/EY=",
        "sha256/daBIAnKdRIX3bqM85I6We7wBUh0DPycNFBMvYkXGX2Q=",
        "sha256/O5TQDB/wa4SkRjBrQL2Aq9CG317H9MDDgpTVcrpJDa4=",
        "sha256/yDu9og255NN5GEf+Bwa9rTrqFQ0EydZ0r1FCh9TdAW4=",
        "sha256/YPtHaftLw6/0vnc2BnNKGF54xiCA28WFcccjkA4ypCM=",
        "sha256/OdSlmQD9NWJh4EbcOHBxkhygPwNSwA9Q91eounfbcoE=",
        "sha256/hZe1OerqJ1Pnq6F4N0gVjjpHqm037Ndf4aLLVpZZdAE=",
        "sha256//RoweMyX8j8/fAaaeAIwzhWXigZDrh/J2BBJaHrjX90=",
        "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
        "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
        "sha256/fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88=",
        "sha256/NYbU7PBwV4y9J67c4guWTki8FJ+uudrXL0a4V4aRcrg=",
        "sha256/0Bbh/jEZSKymTy3kTOhsmlHKBB32EDu1KojrP3YfV9c=",
        "sha256/y7xVm0TVJNahMr2sZydE2jQH8SquXV9yLF9seROHHHU=",
        "sha256/iFvwVyJSxnQdyaUvUERIf+8qk7gRze3612JMwoO3zdU=",
        "sha256/8UQKm3bh5B5TpMtGEym/Yze0GXJr5RPkLhnxxpHF1LI=",
        "sha256/K7rZOrXHknnsEhUH8nLL4MZkejquUuIvOIr6tCa0rbo=",
        "sha256/bdrBhpj38ffhxpubzkINl0rG+UyossdhcBYj+Zx2fcc=",
        "sha256/kZwN96eHtZftBWrOZUsd6cA4es80n3NzSk/XtYz2EqQ=",
        "sha256/AlSQhgtJirc8ahLyekmtX+Iw+v46yPYRLJt9Cq1GlB0=",
        "sha256/8WR6XuPvrFTIkukwWE/keXm3rNHHbBJxvKHFB22GmIg=",
        "sha256/brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=",
        "sha256/s/tdAOmUzd8syaTuqfgGvFcn6DzA5Cmb+Vby1ST+U3Y=",
        "sha256/ppiiCCS+BOR6GjPE+kiHMb6SAR8jox6QDiyibJwqz84=",
        "sha256/LoMHBotttiDko50Gi13uXW71eIy7LAttI+rYT8wXF4w=",
        "sha256/nWN7PSep5XDQdge5zK24CnCRXHr3KvzhKEGxsdqCX9E=",
        "sha256/UaqofZhLVZrGnpKfiIoCLYMuCJ/026CkErUQG8pLx5k=",
        "sha256/G/ANXI8TwJTdF+AFBM8IiIUPEv0Gf6H5LA/b9guG4yE=",
        "sha256/K89VOmb1cJAN3TK6bf4ezAbJGC1mLcG2Dh97dnwr3VQ=",
        "sha256/oyD01TTXvpfBro3QSZc1vIlcMjrdLTiL/M9mLCPX+Zo=",
        "sha256/0cRTd+vc1hjNFlHcLgLCHXUeWqn80bNDH/bs9qMTSPo=",
        "sha256/OXyj9ngbqO9cjLeO/+t9Ggl2EP4JTnVWHq4LEwhFM9w=",
        "sha256/vn0e1DEpYDnOWeNSH0IkuvrS8iIAE7x5aB7EolDUxS0="
    )

    /**
     * Decoded once. Each pin is the Base64 form of a 32-byte SHA-256 digest.
     */
    private val pinDigests: List<ByteArray> = PINS.map {
        Base64.getDecoder().decode(it.removePrefix("sha256/"))
    }

    /**
     * True when the SHA-256 digest of the certificate's public key is one of
     * the bundled pins.
     */
    private fun pinMatches(certificate: Certificate): Boolean {
        val spki = certificate.publicKey.encoded
        val sha256 = MessageDigest.getInstance("SHA-256").digest(spki)
        // isEqual compares without stopping at the first differing byte.
        return pinDigests.any { MessageDigest.isEqual(it, sha256) }
    }

    val pinner: CertificatePinner = CertificatePinner.Builder().apply {
        // Every pin applies to every origin host. A chain passes if any certificate matches any
        // pin for its host.
        for (host in QuanemexOriginSelector.HOSTS) PINS.forEach { add(host, it) }
    }.build()

    val routes: QuanemexOriginRoutes = QuanemexOriginRoutes()

    // -- DNS ------------------------------------------------------------------

    /**
     * Hostname substitution for the origin hosts. The hostname itself is kept,
     * so `Host` headers and the TLS SNI extension are unchanged; only the IP
     * the socket connects to moves to the recovered address. Any other host,
     * or an origin host without a recovered literal address, uses system DNS.
     */
    val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Canonicalised so that spelling variants of a host share one route.
            val host = QuanemexOriginSelector.canonical(hostname)
            if (host !in QuanemexOriginSelector.HOSTS) return Dns.SYSTEM.lookup(hostname)
            val address = routes.recovered(host) ?: return Dns.SYSTEM.lookup(hostname)
            val bytes = literalAddressBytesOrNull(address) ?: return Dns.SYSTEM.lookup(hostname)
            // The hostname is attached to the address without any lookup.
            return listOf(InetAddress.getByAddress(host, bytes))
        }
    }

    // -- recovery interceptor -------------------------------------------------

    /**
     * On an origin trust failure, searches for another address that serves a
     * pinned certificate, records it as the route and retries the request.
     */
    val recovery: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val host = QuanemexOriginSelector.canonical(request.url.host)
        if (host !in QuanemexOriginSelector.HOSTS) return@Interceptor chain.proceed(request)
        // Read before the request runs, so that after a failure a differing value shows that
        // another caller already replaced the route.
        val baseline = routes.recovered(host)
        try {
            chain.proceed(request)
        } catch (thrown: IOException) {
            // Only trust failures start a search. Every other I/O error reaches the caller
            // unchanged.
            if (!isOriginTrustFailure(thrown)) throw thrown
            val current = routes.recovered(host)
            if (current != null && current != baseline) {
                // Another caller already recovered a new route; use it.
                return@Interceptor chain.proceed(request)
            }
            // The route in use just failed, so drop it before any candidate
            // is probed.
            if (baseline != null) routes.forget(host)

            // A zero connect timeout means no limit, so it falls back to 8000 ms. The whole search
            // is capped at 8000 ms: a 10 s timeout gives 8000, a 5 s timeout gives 5000.
            val cap = chain.connectTimeoutMillis().toLong().takeIf { it > 0 } ?: 8000L
            val budget = minOf(8000L, cap)
            val started = System.currentTimeMillis()
            // Remembered candidates skip the address that just failed. If nothing is selected
            // within the budget, the original exception is rethrown.
            val recovered = QuanemexOriginSelector(
                system = { _ -> emptyList() }, // no system DNS lookup
                remembered = { name -> rememberedAddresses(name).filter { it != baseline } },
                alternate = { name -> alternateAddresses(name, started, budget) },
                probe = { name, address -> probe(name, address, started, budget) },
                clock = { System.currentTimeMillis() - started },
                budgetMs = budget
            ).select(host) ?: throw thrown
            // The book is written before the route is switched, so the address outlives the
            // process. [dns] then returns it for the retry below.
            remember(host, recovered)
            routes.recover(host, recovered)
            chain.proceed(request)
        }
    }

    // -- remember interceptor -------------------------------------------------

    /**
     * Records the address an origin request was dialed to, at most once per
     * [REMEMBER_EVERY_MS] for each host.
     */
    val rememberer: Interceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        val host = QuanemexOriginSelector.canonical(chain.request().url.host)
        if (host in QuanemexOriginSelector.HOSTS) rememberDialed(host, chain)
        response
    }

    private fun rememberDialed(host: String, chain: Interceptor.Chain) {
        val now = System.currentTimeMillis()
        val last = rememberedAt[host] ?: 0L
        // No connection or socket address means nothing is recorded and the hourly slot is left
        // unused.
        val address = chain.connection()?.route()?.socketAddress?.address ?: return
        if (now - last < REMEMBER_EVERY_MS) return
        // A direct dial only; a proxy's address is not the origin's.
        if (chain.connection()?.route()?.proxy?.type() != Proxy.Type.DIRECT) return
        // Stamped only after the direct-dial check, so a proxied response does not use up the hour
        // for that host.
        rememberedAt[host] = now
        val literal = textualAddress(address) ?: return
        remember(host, literal)
    }

    private val rememberedAt = ConcurrentHashMap<String, Long>()

    // -- remembered-route store ----------------------------------------------

    private const val ADDRESS_FILE = "origin-addresses.json"
    private const val REMEMBERED_LIMIT = 4
    /**
     * 14 days = 1,209,600,000 ms.
     */
    private const val REMEMBERED_TTL_MS = 14L * 24 * 60 * 60 * 1000
    /**
     * One hour = 3,600,000 ms.
     */
    private const val REMEMBER_EVERY_MS = 60L * 60 * 1000
    private const val DNS_QUERY_CAP_MS = 1500L
    private const val PROBE_CAP_MS = 3000L

    @Volatile
    private var directory: File? = null
    private val bookLock = Any()

    /** Sets the directory that holds the address book. */
    fun install(context: Context) {
        // Until this runs, reads return an empty book and writes do nothing.
        directory = context.filesDir
    }

    private fun remaining(started: Long, budget: Long): Long =
        budget - (System.currentTimeMillis() - started)

    private fun rememberedAddresses(host: String): List<String> {
        val now = System.currentTimeMillis()
        // Only the file read is held under the lock. Filtering and sorting happen outside it.
        val entries = synchronized(bookLock) { readBook().optJSONArray(host) } ?: return emptyList()
        val stored = buildList {
            for (index in 0 until entries.length()) {
                val entry = entries.optJSONObject(index) ?: continue
                val address = entry.optString("address")
                // Long.MIN_VALUE marks a missing or non-numeric timestamp. A timestamp in the
                // future gives a negative age and passes the TTL check.
                val verifiedAt = entry.optLong("verifiedAt", Long.MIN_VALUE)
                if (address.isNotEmpty() && verifiedAt != Long.MIN_VALUE &&
                    now - verifiedAt <= REMEMBERED_TTL_MS
                ) add(address to verifiedAt)
            }
        }
        // Newest first, one copy per address, at most four.
        val ordered = stored.sortedByDescending { it.second }.distinctBy { it.first }
        return ordered.take(REMEMBERED_LIMIT).map { it.first }
    }

    private fun remember(host: String, address: String) {
        val directory = directory ?: return
        if (address.isEmpty()) return
        // A failed write or a malformed existing file is ignored.
        @Suppress("TooGenericExceptionCaught")
        try {
            synchronized(bookLock) {
                val now = System.currentTimeMillis()
                val book = readBook()
                val next = JSONArray()
                // The new address goes first with the current time. Older entries follow in stored
                // order, and a repeat of the new address is dropped, which refreshes its
                // timestamp. For example, stored [A,B,C,D] plus remembering C gives [C,A,B,D].
                addFreshEntry(next, now, address, now)
                val old = book.optJSONArray(host)
                if (old != null) {
                    for (index in 0 until old.length()) {
                        val entry = old.optJSONObject(index) ?: continue
                        addFreshEntry(
                            next,
                            now,
                            entry.optString("address"),
                            entry.optLong("verifiedAt", Long.MIN_VALUE)
                        )
                    }
                }
                book.put(host, next)
                val file = File(directory, ADDRESS_FILE)
                // The version must stay 1, because [readBook] treats any other value as an empty
                // book.
                val document = JSONObject().put("version", 1).put("hosts", book).toString()
                // Written to a temporary file and renamed, so a reader does not see a half-written
                // book. If the rename fails, the target is overwritten directly.
                val temp = File(directory, "$ADDRESS_FILE.tmp")
                temp.writeText(document)
                if (!temp.renameTo(file)) {
                    file.writeText(document)
                    temp.delete()
                }
            }
        } catch (expected: Exception) {
            // Cache persistence is an optional optimization.
        }
    }

    private fun addFreshEntry(
        next: JSONArray,
        now: Long,
        address: String,
        verifiedAt: Long
    ) {
        if (next.length() >= REMEMBERED_LIMIT) return
        // Rejects an empty address, a missing timestamp (Long.MIN_VALUE is at most 0) and entries
        // older than the 14-day TTL.
        if (address.isEmpty() || verifiedAt <= 0 || now - verifiedAt > REMEMBERED_TTL_MS) return
        val duplicate = (0 until next.length()).any {
            next.optJSONObject(it)?.optString("address") == address
        }
        if (!duplicate) {
            next.put(JSONObject().put("address", address).put("verifiedAt", verifiedAt))
        }
    }

    /** A corrupt file is the same as an empty one - never a crash. */
    private fun readBook(): JSONObject {
        val directory = directory ?: return JSONObject()
        val file = File(directory, ADDRESS_FILE)
        if (!file.isFile) return JSONObject()
        return try {
            val root = JSONObject(file.readText())
            // A missing version reads as 0, so the whole book is treated as empty.
            if (root.optInt("version") != 1) JSONObject() else root.optJSONObject("hosts")
                ?: JSONObject()
        } catch (corrupt: Exception) {
            JSONObject()
        }
    }

    // -- alternate discovery and probing --------------------------------------

    /**
     * A and AAAA lookups against two public resolvers addressed by IP. Each
     * query is capped to the remaining budget, and only literal addresses are
     * returned.
     */
    private fun alternateAddresses(host: String, started: Long, budget: Long): List<String> {
        val found = LinkedHashSet<String>()
        // One resolver at a time; the next is only asked if nothing was found.
        for (resolver in listOf("8.8.8.8", "223.5.5.5")) {
            // Stops once any record is found or the budget is spent, so the second resolver is
            // only asked after the first yields nothing.
            if (remaining(started, budget) <= 0 || found.isNotEmpty()) break
            // Record types 1 and 28 are A and AAAA. Both are asked of the same resolver before
            // moving on.
            for (type in intArrayOf(1, 28)) {
                val timeoutMs = minOf(remaining(started, budget), DNS_QUERY_CAP_MS)
                if (timeoutMs <= 0) break
                found += queryDns(resolver, host, type, timeoutMs.toInt())
            }
        }
        // Only entries that parse as literal addresses survive, so [probe] and [dns] never trigger
        // a lookup.
        return found.filter { literalAddressBytesOrNull(it) != null }
    }

    /**
     * Connects to the address, performs a TLS handshake for the real hostname
     * and accepts the candidate only if the hostname verifies and the chain
     * contains a certificate whose public key matches a bundled pin.
     */
    private fun probe(host: String, address: String, started: Long, budget: Long): Boolean {
        // Each probe is limited to 3000 ms and to what is left of the budget. With 1200 ms left,
        // the probe gets 1200 ms.
        val timeoutMs = minOf(remaining(started, budget), PROBE_CAP_MS)
        if (timeoutMs <= 0) return false
        val bytes = literalAddressBytesOrNull(address) ?: return false
        val socket = Socket()
        var sslSocket: SSLSocket? = null
        return try {
            socket.soTimeout = timeoutMs.toInt()
            socket.connect(
                InetSocketAddress(InetAddress.getByAddress(bytes), 443), timeoutMs.toInt()
            )
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // autoClose is true, so closing the TLS socket also closes the plain one. The plain
            // socket is closed separately for failures before wrapping.
            sslSocket = factory.createSocket(socket, host, 443, true) as SSLSocket
            sslSocket.soTimeout = timeoutMs.toInt()
            // The parameters are read, changed and written back. Setting the HTTPS identity
            // algorithm makes the handshake itself fail on a name mismatch.
            sslSocket.sslParameters = sslSocket.sslParameters.apply {
                serverNames = listOf<SNIServerName>(SNIHostName(host))
                endpointIdentificationAlgorithm = "HTTPS"
            }
            // Dial the literal address, but verify the real hostname as HTTPS
            // identity; pin matching below then restricts the accepted chain.
            sslSocket.startHandshake()
            val session = sslSocket.session
            // A pin may match any certificate in the presented chain, not only the leaf.
            HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session) &&
                session.peerCertificates.any(::pinMatches)
        } catch (unsafeNetworkOrTrustData: Exception) {
            // Any socket, TLS or certificate failure makes the candidate ineligible.
            false
        } finally {
            try { sslSocket?.close() } catch (expected: Exception) {
                /* ignore */
            }
            try { socket.close() } catch (expected: Exception) {
                /* ignore */
            }
        }
    }

}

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
