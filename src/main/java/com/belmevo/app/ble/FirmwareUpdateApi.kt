/*
 * Fetches firmware update metadata and image bytes over HTTPS for the signed-in account. latest
 * validates the target, gets a bearer token, queries the endpoint and passes the JSON text to
 * FirmwareUpdateResponse.parse. download fetches the URL carried by that result. Both go through
 * read, which runs an asynchronous OkHttp call on the IO dispatcher, caps the body size and turns
 * failures into FirmwareUpdateException codes. check is repeated between steps, so work for an
 * account that is no longer current ends with CancellationException.
 */
package com.belmevo.app.ble

import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.remote.quanemexOrigin
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@Singleton
class FirmwareUpdateApi @Inject constructor(
    private val auth: SupabaseAuth,
    private val accounts: AccountSubscriptionStore,
) {
    /**
     * Redirects are not followed, so a 3xx reply fails as an http_ code. callTimeout bounds the
     * whole call, body included, at 90 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .quanemexOrigin()
        .build()

    /**
     * An account with a null userId is never current.
     */
    fun isCurrent(owner: SubscriptionAccount): Boolean =
        owner.userId != null && accounts.state.value.account == owner

    /** Aborts work started for an account that is no longer the signed-in one. */
    fun check(owner: SubscriptionAccount) {
        if (!isCurrent(owner)) throw CancellationException("firmware_account_changed")
    }

    /**
     * The target must belong to the owner and carry a non-blank revision and version. Otherwise it
     * fails with device_information_missing before any token is requested.
     */
    suspend fun latest(owner: SubscriptionAccount, target: FirmwareTarget): FirmwareUpdateInfo? {
        check(owner)
        if (owner.userId != target.accountId || target.hardwareRevision.isBlank() ||
            target.currentVersion.isBlank()
        ) throw FirmwareUpdateException("device_information_missing")
        val token = auth.getValidTokenForAccount(owner).getOrThrow()
        // Token retrieval suspends, and the signed-in account may change meanwhile.
        check(owner)
        val url = "https://api.quanemex.ai/api/v1/firmware/latest".toHttpUrl().newBuilder()
            .addQueryParameter("current_version", target.currentVersion)
            .addQueryParameter("hardware_revision", target.hardwareRevision)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
            .build()
        // The metadata body is capped at 65,536 bytes and decoded as UTF-8.
        return FirmwareUpdateResponse.parse(read(owner, request, 65_536).toString(Charsets.UTF_8), target.hardwareRevision)
    }

    /**
     * No Authorization header is sent to the image URL. The body is capped at 8 × 1024 × 1024 =
     * 8,388,608 bytes.
     */
    suspend fun download(owner: SubscriptionAccount, info: FirmwareUpdateInfo): ByteArray = read(
        owner,
        Request.Builder().url(info.url).header("Cache-Control", "no-store").build(),
        8 * 1024 * 1024,
    )

    private suspend fun read(owner: SubscriptionAccount, request: Request, limit: Int): ByteArray = withContext(Dispatchers.IO) {
        check(owner)
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            // Cancelling the coroutine also cancels the in-flight HTTP call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Every IOException is reported only as request_failed. The isActive guard
                    // skips resuming a continuation that was already cancelled.
                    if (cont.isActive) cont.resumeWithException(FirmwareUpdateException("request_failed"))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = response.use {
                            // The account can change while the response is awaited, so it is
                            // checked again before the body is read.
                            check(owner)
                            if (it.code != 200) throw FirmwareUpdateException("http_${it.code}")
                            val body = it.body ?: throw FirmwareUpdateException("empty_response")
                            val source = body.source()
                            // Being able to buffer more than `limit` bytes means the body is too large.
                            if (!source.request(limit.toLong() + 1)) source.readByteArray().also { data ->
                                if (data.isEmpty()) throw FirmwareUpdateException("empty_response")
                            } else throw FirmwareUpdateException("response_too_large")
                        }
                        // This check runs after the body is fully read, so a sign-out during the
                        // download still cancels.
                        check(owner)
                        if (cont.isActive) cont.resume(result)
                    } catch (e: Exception) {
                        // Unexpected exceptions are reduced to request_failed. Cancellation and
                        // coded failures pass through unchanged.
                        if (cont.isActive) cont.resumeWithException(
                            if (e is CancellationException || e is FirmwareUpdateException) e
                            else FirmwareUpdateException("request_failed")
                        )
                    }
                }
            })
        }
    }

}
