/*
 * Keeps sanitized session titles in the private "push_titles" preferences, keyed by a hash of the
 * session target, and cancels posted notifications using their quanemex_account, quanemex_event
 * and quanemex_control extras. clean decides from read state by itself. withdraw and
 * withdrawControl turn the active notifications into PushWithdrawPolicy.Delivered records and
 * cancel whatever PushWithdrawPolicy selects.
 */
package com.belmevo.app.service

import android.app.NotificationManager
import android.content.Context
import org.json.JSONArray
import java.security.MessageDigest

object PushNotificationStore {
    /**
     * The key is the SHA-256 hex of a JSON array of target fields, always 64 characters. kap
     * targets also add kapServerId and kapStartedAt, so targets differing only there get separate
     * entries.
     */
    private fun titleKey(target: PushSessionPolicy.Target) = MessageDigest.getInstance("SHA-256")
        .digest(JSONArray(buildList {
            add(target.accountId); add(target.source); add(target.sourceDeviceId); add(target.sessionId)
            if (target.runtimeKind == "kap") { add("kap"); add(target.kapServerId); add(target.kapStartedAt) }
        }).toString().toByteArray()).joinToString("") { "%02x".format(it) }

    fun saveTitle(context: Context, target: PushSessionPolicy.Target, title: String) {
        val clean = PushEventPolicy.cleanTitle(title)
        // Titles that clean to empty, including every "e2e:" title, are not stored, and any
        // earlier entry stays.
        if (clean.isNotEmpty()) context.getSharedPreferences("push_titles", Context.MODE_PRIVATE).edit().putString(titleKey(target), clean).apply()
    }

    fun title(context: Context, target: PushSessionPolicy.Target?): String? =
        target?.let { context.getSharedPreferences("push_titles", Context.MODE_PRIVATE).getString(titleKey(it), null) }

    fun clean(context: Context, account: String?, events: JSONArray? = null, readIds: List<String> = emptyList()) {
        // An event id is inactive when it is in readIds, or when its JSON entry is read or has a
        // state other than "current"; with no events, only readIds count.
        val inactive = readIds.toMutableSet()
        for (i in 0 until (events?.length() ?: 0)) {
            // The loop runs only when events is non-null, so the !! cannot throw here.
            val event = events!!.getJSONObject(i)
            if (event.optBoolean("read") || event.optString("state") != "current")
                inactive += event.optString("eventId")
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Keeps untagged notifications and this account's still-unread ones; cancels the rest.
        nm.activeNotifications.forEach {
            val noti = it.notification.extras
            val noticeAccount = noti.getString("quanemex_account")
            // A null account cancels every tagged notification, because no tag equals null.
            if (noticeAccount != null && (noticeAccount != account || noti.getString("quanemex_event") in inactive)) nm.cancel(it.tag, it.id)
        }
    }

    private fun delivered(nm: NotificationManager) = nm.activeNotifications.map {
        val extra = it.notification.extras
        PushWithdrawPolicy.Delivered(it.tag, it.id, extra.getString("quanemex_account"), extra.getString("quanemex_event"), extra.getString("quanemex_control"))
    }

    fun withdraw(context: Context, account: String, eventIds: List<String>) {
        // An empty list returns before the notification service is queried.
        if (eventIds.isEmpty()) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (match in PushWithdrawPolicy.matches(delivered(nm), eventIds, account)) nm.cancel(match.tag, match.id)
    }

    fun withdrawControl(context: Context, account: String?, controlId: String) {
        // A blank or null account, or a blank control id, cancels nothing.
        if (account.isNullOrBlank() || controlId.isBlank()) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (match in PushWithdrawPolicy.matchesControl(delivered(nm), controlId, account)) nm.cancel(match.tag, match.id)
    }
}
