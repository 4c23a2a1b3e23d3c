/*
 * Turns incoming Firebase Cloud Messaging pushes into device-release hand-offs, withdrawals of
 * earlier notifications, or new system notifications. For ordinary messages, onMessageReceived
 * checks the account against the signed-in user, the user's per-category switch, visibility
 * suppression and the payload version, then works out the route, title and body. Encrypted
 * previews go through tryDecryptPushBody, which uses a cached session key or unwraps one addressed
 * to this device. showNotification then builds the channel, the deep-link intent and, for known
 * event kinds, a custom layout, and posts the notification under a route|eventId tag.
 */
package com.belmevo.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.belmevo.app.MainActivity
import com.belmevo.app.R
import com.belmevo.app.ble.BleManager
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ring.RingManager
import com.belmevo.app.ring.RingProtocol
import com.belmevo.app.ui.kimi.AntigravityReleasePolicy
import com.belmevo.app.ui.nextingtasks.QuanemexTaskSignals
import com.belmevo.app.ui.settings.SecurityEventPolicy
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONArray
import javax.inject.Inject

@AndroidEntryPoint
class PushNotificationService : Hilt_PushNotificationService() {
    @Inject lateinit var notificationPrompts: NotificationPromptManager
    @Inject lateinit var ring: RingManager
    @Inject lateinit var bleManager: BleManager
    @Inject lateinit var wsManager: UnifiedWSManager
    @Inject lateinit var e2eKeyStore: E2EKeyStore
    @Inject lateinit var preferencesManager: PreferencesManager
    @Inject lateinit var accounts: AccountSubscriptionStore
    @Inject lateinit var auth: SupabaseAuth
    /**
     * Consulted with the parsed session route so that a push can be dropped before anything is
     * shown.
     */
    @Inject lateinit var visibility: PushVisibilityReporter

    companion object {
        private const val TAG = "PushNotificationService"
        const val MESSAGES_CHANNEL_ID = "quanemex_messages"
        /**
         * Builder and channel creation both use this alias of the public id, so posted
         * notifications always land in the channel that ensureMessagesChannel creates.
         */
        private const val CHANNEL_ID = MESSAGES_CHANNEL_ID
        private const val CHANNEL_NAME = "Quanemex Messages"
        const val EXTRA_DEEP_LINK_ROUTE = "deepLinkRoute"
        /**
         * Body shown whenever a preview cannot be decrypted, or when protection rules forbid
         * falling back to the plaintext body.
         */
        private const val GENERIC_AGENT_BODY = "Agent 有新动态"

        /**
         * Keys are lowercase and lookups lowercase the incoming source, so "Codex" and "codex" get
         * the same logo. Unmapped sources fall back to the app logo.
         */
        private val LOGO_FOR_SOURCE = mapOf(
            "cc" to R.drawable.logo_anthropic,
            "claudecode" to R.drawable.logo_anthropic,
            "codex" to R.drawable.logo_openai,
            "cursor" to R.drawable.logo_cursor,
            "grok" to R.drawable.push_grok_mark,
            "fastclaw" to R.drawable.belmevo_logo,
            "relay" to R.drawable.logo_openclaw,
            "myopenclaw" to R.drawable.logo_openclaw,
            "hermes" to R.drawable.logo_hermes,
            "myhermes" to R.drawable.logo_hermes
        )

        /**
         * Called before every post. On Android, creating a channel whose id already exists updates
         * only its name and description and leaves the user's importance setting alone, so
         * repeated calls are harmless.
         */
        fun ensureMessagesChannel(manager: NotificationManager) {
            val channel = NotificationChannel(
                MESSAGES_CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Messages and responses from Quanemex AI"
            }
            manager.createNotificationChannel(channel)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "onNewToken: new FCM token received")
        // The new token is only handed to the prompt manager here; this method does not upload it.
        notificationPrompts.tokenChanged(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "onMessageReceived: from=${message.from}")

        // Handle device_release push
        if (message.data["type"] == "device_release") {
            // The method returns after this branch even when hwId is blank, so a release message
            // never reaches the notification path.
            val hwId = message.data["hwId"]
            if (!hwId.isNullOrBlank()) {
                Log.d(TAG, "onMessageReceived: device_release for $hwId")
                bleManager.handleDeviceReleasePush(hwId)
            }
            return
        }
        if (message.data["type"] == "notification_withdraw") {
            val accountId = message.data["accountId"]
            if (!accountId.isNullOrBlank()) {
                // The account match here ignores case, and withdrawals for any other account are
                // dropped. The raw eventIds string is parsed by PushWithdrawPolicy.
                if (!accountId.equals(auth.currentUserId, true)) return
                PushNotificationStore.withdraw(
                    this,
                    accountId,
                    PushWithdrawPolicy.eventIds(message.data["eventIds"])
                )
            }
            return
        }

        val accountId = message.data["accountId"]
        // Ordinary pushes need an exact, case-sensitive match with the signed-in user. When no
        // user is signed in, every such push is dropped.
        if (accountId.isNullOrBlank() || accountId != auth.currentUserId) return
        // This signal fires when either id field is present, before the preference checks, so the
        // task list is flagged even if notifications are turned off.
        if (QuanemexTaskSignals.carriesTaskId(
                message.data["scheduleId"],
                message.data["scheduledTaskId"]
            )
        ) {
            QuanemexTaskSignals.mayHaveChanged()
        }

        val notificationPrefs = getSharedPreferences("notification_preferences", MODE_PRIVATE)
        val isSecurity = SecurityEventPolicy.isSecurityPush(message.data["category"], message.data["route"])
        // Security pushes and the routes reminders, login_devices and subscription count as
        // systemAlerts, and everything else counts as agentReplies. For example, route
        // "subscription" with systemAlerts switched off returns here. A missing preference
        // defaults to shown.
        val notificationCategory = if (isSecurity ||
            message.data["route"] in setOf("reminders", "login_devices", "subscription")) {
            "systemAlerts"
        } else {
            "agentReplies"
        }
        if (!notificationPrefs.getBoolean(notificationCategory, true)) return
        if (isSecurity) {
            val eventId = message.data["eventId"]?.takeIf { it.isNotBlank() }
            val deviceName = message.data["deviceName"]?.takeIf { it.isNotBlank() }
            // Only new_device_login pushes that carry a device name get a body: the name in quotes
            // that suit the locale. Other security kinds get an empty body.
            val subject = if (message.data["kind"] == "new_device_login") {
                deviceName?.let { if (L10n.isZh()) "「$it」" else "“$it”" }.orEmpty()
            } else ""
            showNotification(
                L10n.SecurityAlert.title(message.data["kind"].orEmpty(), deviceName),
                subject,
                SecurityEventPolicy.route(eventId),
                kind = "login",
                eventId = eventId,
                accountId = accountId
            )
            return
        }
        // The source falls back to platform and the session id to sessionKey. The same fallbacks
        // are used again below.
        val route = PushSessionPolicy.route(
            message.data["route"],
            message.data["source"] ?: message.data["platform"],
            message.data["sessionId"] ?: message.data["sessionKey"],
            accountId,
            sourceDeviceId = message.data["sourceDeviceId"],
            runtimeKind = message.data["runtimeKind"],
            kapOwner = message.data["kapOwner"],
            piOwnerEpoch = message.data["piOwnerEpoch"]
        )
        if (visibility.suppresses(PushSessionPolicy.parse(route))) return
        // Any version other than absent or "1" produces a silent placeholder. It has no route, so
        // tapping it opens MainActivity with no deep link.
        if (message.data["notificationVersion"] != null && message.data["notificationVersion"] != "1") {
            showNotification(
                "Quanemex",
                if (L10n.isZh()) "请更新 Quanemex 后查看此通知。" else "Update Quanemex to view this notification.",
                accountId = accountId,
                silent = true,
                eventId = message.data["eventId"]
            )
            return
        }
        val isV1 = message.data["notificationVersion"] == "1"
        // A v1 push with an eventId opens the event route. A v1 push without one keeps the session
        // route. v1 bodies are never decrypted.
        val useV1 = isV1 && !message.data["eventId"].isNullOrBlank()
        val effectiveRoute = if (useV1) PushEventPolicy.route(accountId, message.data.getValue("eventId")) else route
        // Precedence runs from the data field notificationTitle, to title, to the notification
        // payload, to a fixed name. The body uses the same chain and ends with an empty string.
        val title = message.data["notificationTitle"]
            ?: message.data["title"]
            ?: message.notification?.title
            ?: "Quanemex"
        val rawBody = message.data["notificationBody"]
            ?: message.data["body"]
            ?: message.notification?.body
            ?: ""
        val source = message.data["source"] ?: message.data["platform"]
        // Held sources are dropped after the title and body are worked out, so nothing is shown
        // for them.
        if (AntigravityReleasePolicy.isHeld(source)) return
        val e2eProtection = preferencesManager.e2eProtectionRequired
        // Protection applies only when the preference is on and the lowercased source is in the
        // list. For example, "Codex" with protection on gives true, while "relay" gives false,
        // which allows the plaintext fallback.
        val requireProtected = e2eProtection &&
            source?.lowercase() in setOf("cc", "claudecode", "codex", "cursor", "grok", "kimi", "dsh", "opencode", "antigravity", "pi")
        // Any unlisted source, including null, "cc" and "relay", uses the "cc" key namespace.
        val decryptEngine = when (source?.lowercase()) {
            "codex" -> "codex"
            "cursor" -> "cursor"
            "opencode" -> "opencode"
            "grok" -> "grok"
            "antigravity" -> "antigravity"
            "kimi" -> "kimi"
            "dsh" -> "dsh"
            "pi" -> "pi"
            else -> "cc"
        }
        val body = if (isV1) rawBody
        else tryDecryptPushBody(message.data, rawBody, decryptEngine, requireProtected)
        // Checks the signed-in user again after the decrypt step and drops the push if the account
        // no longer matches.
        if (accountId != auth.currentUserId) return
        val kind = message.data["notificationKind"]
        // A previews value of "false" blanks the subtitle. Otherwise PushEventPolicy builds it
        // from the kind, the stored session title and the raw subtitle field.
        val subtitle = if (message.data["previews"] == "false") ""
            else PushEventPolicy.subtitle(
                message.data["notificationKind"],
                PushNotificationStore.title(this, PushSessionPolicy.parse(route)),
                message.data["notificationSubtitle"].orEmpty()
            )
        // Only the exact string "true" makes the post silent. Any other value still alerts and
        // pulses the ring.
        showNotification(
            title, body, effectiveRoute, source,
            message.data["eventId"],
            kind,
            subtitle,
            silent = message.data["notificationSilent"] == "true",
            accountId = accountId,
            controlId = message.data["controlId"]
        )
    }

    /**
     * Attempt to decrypt an encrypted push preview using the cached CEK (if available).
     * Push data fields: encryptedPreview, sessionId, wrappedCeks (JSON array of deviceId, wrappedCek, keyRevision).
     * Falls back to a generic body if no CEK is available; the plaintext body is used only when
     * there is no encrypted preview and protection isn't required.
     */
    private fun tryDecryptPushBody(
        data: Map<String, String>,
        rawBody: String,
        engine: String,
        requireProtected: Boolean
    ): String {
        return try {
            // Without an encrypted preview, the generic body is used if protection is required and
            // the raw body otherwise. A preview without a sessionId always yields the generic
            // body.
            val preview = data["encryptedPreview"] ?: return if (requireProtected) GENERIC_AGENT_BODY else rawBody
            val sessionId = data["sessionId"] ?: return GENERIC_AGENT_BODY

            // The cached key is tried first. Otherwise the first wrappedCeks entry for this device
            // with a non-blank key and a positive keyRevision is accepted and the cache is read
            // again. Malformed JSON counts as absent.
            var cek = e2eKeyStore.cekOrNull(engine, sessionId)
            if (cek == null) {
                val wrappedCeksJson = data["wrappedCeks"]
                val wrappedCeks = wrappedCeksJson?.let { runCatching { JSONArray(it) }.getOrNull() }
                val myDeviceId = e2eKeyStore.deviceId()
                if (wrappedCeks != null) {
                    for (i in 0 until wrappedCeks.length()) {
                        val entry = wrappedCeks.optJSONObject(i) ?: continue
                        if (entry.optString("deviceId") == myDeviceId) {
                            val wrappedCek = entry.optString("wrappedCek")
                            val keyRevision = entry.optInt("keyRevision", 0)
                            // Entries with a missing or zero keyRevision are skipped, and the scan
                            // moves on to later entries.
                            if (wrappedCek.isNotBlank() && keyRevision > 0) {
                                e2eKeyStore.acceptWrappedSessionKey(engine, sessionId, wrappedCek, keyRevision)
                                // If the store does not yield a key after accepting, cek stays
                                // null and the generic body is returned.
                                cek = e2eKeyStore.cekOrNull(engine, sessionId)
                                break
                            }
                        }
                    }
                }
            }

            if (cek != null) {
                // The associated data is the session id, index 0 and the label preview. For
                // example, session s1 gives "s1|0|preview".
                val aad = "$sessionId|0|preview"
                val decrypted = E2ECrypto.openEnvelope(preview, cek, aad)
                Log.d(TAG, "tryDecryptPushBody: decrypted preview via cached CEK for session=$sessionId")
                decrypted
            } else {
                Log.d(TAG, "tryDecryptPushBody: CEK not available; using generic body")
                GENERIC_AGENT_BODY
            }
        } catch (e: Exception) {
            Log.w(TAG, "tryDecryptPushBody: ${e.message}")
            // After any exception, the raw body comes back only when protection is not required
            // and no encrypted preview was sent.
            if (requireProtected || data.containsKey("encryptedPreview")) GENERIC_AGENT_BODY else rawBody
        }
    }

    private fun showNotification(
        title: String,
        body: String,
        route: String? = null,
        source: String? = null,
        eventId: String? = null,
        kind: String? = null,
        subtitle: String = "",
        silent: Boolean = false,
        accountId: String? = auth.currentUserId,
        controlId: String? = null
    ) {
        // The default accountId is read from auth at call time, so callers that omit it are
        // treated as the current user.
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        ensureMessagesChannel(manager)

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            route?.let {
                putExtra(EXTRA_DEEP_LINK_ROUTE, it)
                // The data URI differs per route, which keeps PendingIntents for different routes
                // distinct. Intent matching ignores extras, so the extra alone would not do this.
                data = Uri.parse("quanemex://push/${Uri.encode(it)}")
            }
        }
        // The request code is the route's hash. Every route-less notification uses 0 and shares
        // one PendingIntent, and UPDATE_CURRENT rewrites its extras with each post.
        val launchPendingIntent = PendingIntent.getActivity(
            this,
            route?.hashCode() ?: 0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Resolve the source logo, falling back to the app logo
        val logoRes = source?.lowercase()?.let { key -> LOGO_FOR_SOURCE[key] }
            ?: R.drawable.belmevo_logo

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.belmevo_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(launchPendingIntent)
            .addExtras(Bundle().apply {
                // The account, event and control ids travel in the notification extras, so later
                // code can identify the notification by them.
                putString("quanemex_account", accountId)
                putString("quanemex_event", eventId)
                putString("quanemex_control", controlId)
            })
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            // Also honour the local silent-mode preference
            .setSilent(silent || getSharedPreferences("device_feedback", MODE_PRIVATE).getBoolean("quanemex_silent_mode", false))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // Large icon shows the source logo
        drawableToBitmap(logoRes)?.let { builder.setLargeIcon(it) }

        // The custom layout is used only for kinds in PushEventPolicy.kinds. Other kinds keep the
        // BigTextStyle set above.
        if (kind in PushEventPolicy.kinds) {
            val remote = RemoteViews(packageName, R.layout.notification_event).apply {
                setTextViewText(R.id.push_title, title)
                setTextViewText(R.id.push_subtitle, subtitle)
                setViewVisibility(R.id.push_subtitle, if (subtitle.isBlank()) View.GONE else View.VISIBLE)
                setTextViewText(R.id.push_body, body)
                setImageViewResource(R.id.push_source, logoRes)
                // The check is exact and case-sensitive against the raw source, so a source such
                // as "Codex" hides the badge even though its logo was resolved.
                setViewVisibility(
                    R.id.push_source,
                    if (source in setOf("cc", "codex", "cursor", "grok", "kimi", "dsh", "opencode", "antigravity", "pi", "relay", "hermes")) View.VISIBLE else View.GONE
                )
                // Any kind in the policy set that is not listed here shows the ended icon.
                setImageViewResource(
                    R.id.push_status,
                    when (kind) {
                        "approval" -> R.drawable.push_status_approval
                        "question" -> R.drawable.push_status_question
                        "failure" -> R.drawable.push_status_failure
                        "payment" -> R.drawable.push_status_payment
                        "complete" -> R.drawable.push_status_complete
                        "reply" -> R.drawable.push_status_reply
                        "scheduled" -> R.drawable.push_status_scheduled
                        "reminder" -> R.drawable.push_status_reminder
                        "async" -> R.drawable.push_status_async
                        "login" -> R.drawable.push_status_login
                        "expiry" -> R.drawable.push_status_expiry
                        "attention" -> R.drawable.push_status_attention
                        "undelivered" -> R.drawable.push_status_undelivered
                        else -> R.drawable.push_status_ended
                    }
                )
            }
            // Replaces the BigTextStyle, so the expanded view shows the custom layout inside the
            // system decoration.
            builder.setCustomBigContentView(remote).setStyle(NotificationCompat.DecoratedCustomViewStyle())
        }

        // Tag by route and event so repeated notifications replace each other
        if (accountId == auth.currentUserId) {
            // The tag is route|eventId with id 0, so a push with the same route and event replaces
            // the earlier one. For example, route "r" with no event gives tag "r|".
            manager.notify((route ?: "") + "|" + (eventId ?: ""), 0, builder.build())
            if (!silent) {
                // The ring receives the CRC32 of the UTF-8 tag, so the same route and event always
                // produce the same value.
                ring.pulse(RingProtocol.crc32(((route ?: "") + "|" + (eventId ?: "")).toByteArray(Charsets.UTF_8)))
            }
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly. Other drawables are drawn onto a new
     * ARGB bitmap at their intrinsic size, using 128 for any non-positive dimension. Any failure
     * returns null, and the notification then has no large icon.
     */
    private fun drawableToBitmap(resId: Int): Bitmap? {
        return try {
            val drawable = ContextCompat.getDrawable(this, resId) ?: return null
            if (drawable is BitmapDrawable && drawable.bitmap != null) {
                return drawable.bitmap
            }
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 128
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 128
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } catch (e: Exception) {
            Log.w(TAG, "drawableToBitmap: ${e.message}")
            null
        }
    }
}
