package com.belmevo.app.data.remote

import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.ui.computer.ComputerPaperImage
import java.util.Locale
import javax.inject.Singleton
import okhttp3.HttpUrl
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {
    data class CodexPendingControl(
        val controlRequestId: String,
        val state: String,
        val displayPayload: JSONObject,
        val routeEvidence: JSONObject?,
    )

    data class ComputerSendResponse(
        val ok: Boolean,
        val sessionId: String?,
        val text: String?,
        val error: String?,
        val errorInfo: ComputerErrorInfo? = null,
        val accepted: Boolean = false,
        val queued: Int = 0,
        val capabilityLimit: String? = null,
        val engine: String? = null,
    )

    /**
     * images defaults to an empty list, never null; sentAt may be null when no send time is given.
     */
    data class ComputerMessage(
        val id: String,
        val role: String,
        val text: String,
        val card: String? = null,
        val errorInfo: ComputerErrorInfo? = null,
        val linkJson: String? = null,
        val images: List<ComputerPaperImage> = emptyList(),
        val sentAt: Long? = null,
    )

    data class ComputerSessionDetail(
        val id: String,
        val online: Boolean? = null,
        val sourceDeviceId: String = "",
        val title: String?,
        val messages: List<ComputerMessage>,
        val revision: Int = 0,
        val pendingInteractions: List<String>? = null,
    )

    /**
     * The code is also passed as the exception message, so message returns the same string.
     */
    class ComputerMediaRejected(
        val code: String,
    ) : Exception(code)

    companion object {
        /**
         * Entries must be lowercase, because the check lowercases only the URL host, so an entry
         * with capitals never matches. Matching is exact, so subdomains of a listed host are
         * rejected.
         */
        private val TRUSTED_MEDIA_HOSTS = setOf("media.host.example")

        // Only https URLs whose host (case-insensitive) is in the trusted set are accepted.
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
    }
}
