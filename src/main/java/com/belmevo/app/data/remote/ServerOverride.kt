package com.belmevo.app.data.remote

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The one setting that points the app at another server: the system property `belmevo.server`
 * (for example `http://127.0.0.1:8080`, the stand-in server under stubs/). While it is set, every
 * request, HTTP or websocket, goes to that server instead of the host it names; the host it named
 * travels in `X-Forwarded-Host`. While it is unset, nothing changes.
 */
object ServerOverride {
    const val PROPERTY = "belmevo.server"

    val base: HttpUrl?
        get() = System.getProperty(PROPERTY)?.toHttpUrlOrNull()

    /** The URL as the app should dial it: [raw] itself, or the same path on the set server. */
    fun url(raw: String): String {
        val target = base ?: return raw
        val url = raw.replaceFirst(Regex("^ws"), "http").toHttpUrlOrNull() ?: return raw
        if (url.host == target.host && url.port == target.port) return raw
        val moved = url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build().toString()
        return if (raw.startsWith("ws")) moved.replaceFirst("http", "ws") else moved
    }

    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val target = base
        if (target == null || (request.url.host == target.host && request.url.port == target.port)) {
            chain.proceed(request)
        } else {
            chain.proceed(
                request.newBuilder()
                    .url(request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build())
                    .header("X-Forwarded-Host", request.url.host)
                    .build(),
            )
        }
    }
}

/** Sends this client's requests to the server that [ServerOverride] names, when one is set. */
fun OkHttpClient.Builder.serverOverride(): OkHttpClient.Builder = addInterceptor(ServerOverride.interceptor)
