package com.belmevo.app.ui.settings

import com.belmevo.app.util.L10n
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/** Presentation mapping for the kill switch. No I/O lives here. */
internal object KillSwitchPolicy {

    /** Stable device ordering: by list position, then by device id. */
    fun ordered(rows: Map<String, KillSwitchRow>): List<KillSwitchRow> =
        rows.values.sortedWith(compareBy({ it.order }, { it.deviceId }))

    /**
     * Feature rows for the phone list, in stable device order. Reuses
     * [ComputerLinkSwitchPolicy.rows]; devices without a row there, with a negative
     * revision or marked unsupported stay absent.
     */
    fun rows(entries: List<PhoneComputerLinkEntry>, zh: Boolean = L10n.isZh()): Map<String, KillSwitchRow> {
        val per = ComputerLinkSwitchPolicy.rows(entries)
        val out = LinkedHashMap<String, KillSwitchRow>()
        entries.forEachIndexed { index, entry ->
            val row = per[entry.deviceId] ?: return@forEachIndexed
            // When a device id repeats, the first entry wins and keeps its own index, so later
            // duplicates never move or overwrite it.
            if (out.containsKey(entry.deviceId) || row.revision < 0) return@forEachIndexed
            // Only an explicit false hides the row; a null `supported` still counts as switchable.
            if (row.supported == false) return@forEachIndexed  // not switchable
            val state = if (ComputerLinkSwitchPolicy.isOn(row)) {
                KillSwitchRowState.FullAccess(inUseLabel(entry.inUseBy, zh))
            } else {
                KillSwitchRowState.Off
            }
            // `order` is the index in `entries` and counts skipped entries too, so orders can have
            // gaps without changing the sort.
            out[entry.deviceId] = KillSwitchRow(entry.deviceId, entry.name, index, state)
        }
        return out
    }

    /**
     * "Claude Code（委派任务）" / "Claude Code (task)". The kinds are resolved
     * against the client-owned [KIND_ORDER]; kinds it does not list are left out.
     * Duplicate labels are shown once.
     */
    fun inUseLabel(inUseBy: List<LinkInUse>, zh: Boolean): String? {
        if (inUseBy.isEmpty()) return null
        val share = if (zh) "、" else ", "
        val users = inUseBy.map { device ->
            val who = device.name ?: if (zh) "另一台设备" else "another device"
            // Labels follow `KIND_ORDER`, not the device's own order, so {"file", "delegate"}
            // reads "task, files".
            val kinds = KIND_ORDER
                .filter { it.first in device.kinds }
                .map { if (zh) it.second else it.third }
            if (kinds.isEmpty()) who else if (zh) "$who（${kinds.joinToString(share)}）"
            else "$who (${kinds.joinToString(", ")})"
        }.distinct()
        return users.joinToString(share)
    }

    // (wire id, zh, en).
    private val KIND_ORDER = listOf(
        Triple("delegate", "委派任务", "task"),
        Triple("exec", "命令", "commands"),
        Triple("file", "文件", "files"),
        Triple("screen", "屏幕", "screen"),
    )

    /**
     * Optimistic stop: every FullAccess row flips to Stopping at once, and all
     * other rows keep their state.
     */
    fun stopping(rows: Map<String, KillSwitchRow>): Map<String, KillSwitchRow> =
        rows.mapValues { (_, row) ->
            if (row.state is KillSwitchRowState.FullAccess) row.copy(state = KillSwitchRowState.Stopping) else row
        }

    /**
     * Applies stop confirmations to the known rows. A row still Stopping afterwards
     * has no confirmation, so it downgrades to Pending.
     */
    fun apply(
        rows: Map<String, KillSwitchRow>,
        confirmations: List<StopConfirmation>,
    ): Map<String, KillSwitchRow> {
        val out = rows.toMutableMap()
        confirmations.forEach { confirmation ->
            val row = out[confirmation.deviceId] ?: return@forEach
            out[confirmation.deviceId] = row.copy(
                state = when (confirmation.state) {
                    "confirmed" -> KillSwitchRowState.Confirmed
                    "offline" -> KillSwitchRowState.PendingOffline
                    else -> KillSwitchRowState.Pending
                },
            )
        }
        // This runs after the confirmations, so only rows that got none are still Stopping. It
        // only replaces values of existing keys, so the key set stays the same during iteration.
        out.forEach { (id, row) ->
            if (row.state == KillSwitchRowState.Stopping) out[id] = row.copy(state = KillSwitchRowState.Pending)
        }
        return out
    }

    /**
     * The banner text after a stop: names the rows still pending, or reports that
     * everything is off once nothing is left in full access or stopping.
     */
    fun banner(rows: Map<String, KillSwitchRow>, zh: Boolean): String? {
        val all = ordered(rows)
        val pending = all.filter { it.state == KillSwitchRowState.Pending }.map { it.name }
        if (pending.isNotEmpty()) {
            val names = pending.joinToString(if (zh) "、" else ", ")
            return if (zh) "已关闭，但 $names 还没确认停下。${if (pending.size > 1) "它们" else "它"}" + "在 30 秒内会自己断开。"
            else
                if (pending.size > 1) "Turned off, but $names haven't confirmed they stopped. " +
                    "They will disconnect on their own within 30 seconds."
                else "Turned off, but $names hasn't confirmed it stopped. " +
                    "It will disconnect on its own within 30 seconds."
        }
        // Nothing pending and something confirmed or offline: settled.
        val settled = all.any {
            it.state == KillSwitchRowState.Confirmed || it.state == KillSwitchRowState.PendingOffline
        }
        val stillFullAccess = all.any {
            it.state is KillSwitchRowState.FullAccess || it.state == KillSwitchRowState.Stopping
        }
        // Returns null when no row has settled (for example, every row was already Off) or while
        // any row is still on or stopping.
        return if (settled && !stillFullAccess) (if (zh) "已全部关闭" else "All turned off") else null
    }

    /** Whether a failure means the server was never reached. */
    fun isUnreachable(error: Throwable): Boolean = when (error) {
        is UnknownHostException,
        is ConnectException,
        is NoRouteToHostException,
        is SSLHandshakeException,
        -> true
        else -> false
    }

    /**
     * Confirmed, Pending and PendingOffline all read as Off here; only `banner` tells them apart.
     */
    fun rowLabel(state: KillSwitchRowState, zh: Boolean): String = when (state) {
        is KillSwitchRowState.FullAccess -> if (zh) "完全访问" else "Full access"
        KillSwitchRowState.Off,
        KillSwitchRowState.Confirmed,
        KillSwitchRowState.Pending,
        KillSwitchRowState.PendingOffline,
        -> if (zh) "关闭" else "Off"
        KillSwitchRowState.Stopping -> if (zh) "正在关闭…" else "Turning off…"
    }

    /**
     * The summary of the feature row: "2 台打开 · 1 台正在被使用", or null when
     * there are no rows.
     */
    fun summary(entries: List<PhoneComputerLinkEntry>, zh: Boolean): String? {
        // This uses the default language, but only the counts are read, so label language has no
        // effect.
        val rows = rows(entries)
        if (rows.isEmpty()) return null
        val full = rows.values.filter { it.state is KillSwitchRowState.FullAccess }
        // The filter above guarantees this cast. Example: three rows, two in full access, one of
        // them in use, gives "2 on · 1 in use".
        val inUse = full.count { !(it.state as KillSwitchRowState.FullAccess).inUseBy.isNullOrEmpty() }
        if (full.isEmpty()) return if (zh) "都已关闭" else "All off"
        val on = if (zh) "${full.size} 台打开" else "${full.size} on"
        return if (inUse > 0) "$on · ${if (zh) "$inUse 台正在被使用" else "$inUse in use"}" else on
    }

    /** Failure copy, depending on whether the server was reached. */
    fun failure(unreachable: Boolean, zh: Boolean): String =
        if (unreachable) {
            if (zh) "没连上服务器，什么都没有改变。" else "Couldn't reach the server. Nothing was changed."
        } else {
            if (zh) "没有收到服务器的确认。已重新读取当前状态。"
            else "The server didn't confirm. Showing the current state again."
        }

    /**
     * Assemble what the phone paints. While `stopRows` is present those rows are
     * shown as they are; otherwise the feature rows take their state from the
     * live switch rows.
     */
    fun displayed(
        ui: KillSwitchUi,
        entries: List<PhoneComputerLinkEntry>,
        live: Map<String, ComputerLinkSwitchRow>,
    ): List<KillSwitchRow> {
        // Stop results take precedence over everything, and live rows are ignored until `stopRows`
        // is cleared.
        ui.stopRows?.let { return ordered(it) }
        val feature = rows(entries)
        val out = LinkedHashMap<String, KillSwitchRow>()
        feature.forEach { (id, row) ->
            // A row without a live counterpart keeps its state.
            out[id] = row.copy(state = live[id]?.let {
                when {
                    // Pending is checked before on, so a pending switch shows Stopping even if it
                    // still reports on.
                    it.pending -> KillSwitchRowState.Stopping
                    // Keeps the feature row's in-use label when it has one; otherwise the row
                    // shows full access with no label.
                    ComputerLinkSwitchPolicy.isOn(it) ->
                        row.state as? KillSwitchRowState.FullAccess ?: KillSwitchRowState.FullAccess(null)
                    else -> KillSwitchRowState.Off
                }
            } ?: row.state)
        }
        return ordered(out)
    }

}
