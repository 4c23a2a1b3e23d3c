/*
 * Holds the pure decision rules for sharing into an agent. They check which targets are valid,
 * merge shared text into drafts and decide auto-send, and limit file counts and sizes. They also
 * rank recent and shortcut targets and store the target history as a delimited string. lists
 * builds the recent and new-session lists that defaultTarget and selectionFor pick from.
 * pushHistory, encodeHistory and decodeHistory keep the persisted history in the format
 * decodeHistory expects.
 */
package com.belmevo.app.ui.share

/**
 * Engine ids shared by the rules below; cc, codex and main are valid targets but not managed ones.
 */
const val SHARE_ENGINE_CC = "cc"

const val SHARE_ENGINE_CODEX = "codex"

const val SHARE_ENGINE_KIMI = "kimi"
const val SHARE_ENGINE_OPENCODE = "opencode"
const val SHARE_ENGINE_PI = "pi"
const val SHARE_ENGINE_DSH = "dsh"
const val SHARE_ENGINE_MAIN = "main"

/** Engine ids treated as managed by the share chooser. */
val SHARE_MANAGED_ENGINES = listOf(SHARE_ENGINE_KIMI, SHARE_ENGINE_OPENCODE, SHARE_ENGINE_PI, SHARE_ENGINE_DSH)

/**
 * Pure, Android-free rules governing the phone "share into agent" flow:
 * target identity & validity, draft merging, shortcut ranking, and incoming-attachment
 * acceptance.
 */
object ShareToAgentPolicy {
    // Example: targetId("kimi", null, "dev1") gives "kimi|dev1|new", and a null deviceId gives an
    // empty middle field, as in "cc||new".
    fun targetId(engine: String, sessionKey: String?, deviceId: String?): String =
        listOf(engine, deviceId.orEmpty(), sessionKey ?: "new").joinToString("|")
    fun isManaged(engine: String) = engine in SHARE_MANAGED_ENGINES

    /** A managed target exists only for a managed engine on a device with a real, writable session. */
    fun managedTarget(
        engine: String,
        deviceId: String?,
        deviceName: String?,
        sessionId: String,
        title: String,
        cwd: String,
        updatedAtMs: Long,
        readOnly: Boolean = false
    ): ShareTarget? =
        if (isManaged(engine) && !deviceId.isNullOrBlank() &&
            sessionId.isNotBlank() && sessionId != "new" && !readOnly
        ) {
            // A blank title falls back to the engine's display name, and a blank cwd is stored as
            // null.
            ShareTarget(
                engine,
                sessionId,
                deviceId,
                title.ifBlank { engineTitle(engine) },
                deviceName,
                updatedAtMs,
                cwd.ifBlank { null })
        } else {
            null
        }

    // The draft to place in the composer, and whether it should be sent without further input.
    data class ManagedPlan(val draft: String, val autoSend: Boolean)

    /**
     * Existing user text is kept ahead of the imported text; any existing attachment
     * keeps the managed plan from auto-sending.
     */
    fun mergedDraft(existing: String, shared: String): String {
        /**
         * If the shared text is blank, existing is returned untrimmed; otherwise both are trimmed,
         * so (" hi ", " x ") gives "hi\nx".
         */
        val incoming = shared.trim()
        if (incoming.isEmpty()) return existing
        val current = existing.trim()
        return if (current.isEmpty()) incoming else "$current\n$incoming"
    }

    // autoSend needs every condition at once: send and filesAccepted true, non-blank shared text,
    // a blank existing draft and zero existing attachments.
    fun managedPlan(
        existingDraft: String,
        existingAttachments: Int,
        sharedText: String,
        send: Boolean,
        filesAccepted: Boolean
    ): ManagedPlan = ManagedPlan(
        draft = mergedDraft(existingDraft, sharedText),
        autoSend = send && filesAccepted && sharedText.isNotBlank() &&
            canAutoSend(existingDraft, existingAttachments)
    )

    // The main target uses engine "main"; the default title comes from mainTitle("cloud"), which
    // matches no branch and yields "Quanemex AI".
    fun main(
        title: String = mainTitle("cloud")
    ) = ShareTarget("main", title = title)

    fun mainTitle(connectionMode: String?) = when (connectionMode) {
        "myopenclaw" -> "MyOpenClaw"
        "myhermes" -> "MyHermes"
        else -> "Quanemex AI"
    }

    /** Accepts only content URIs whose authority does not belong to this app. */
    fun isAcceptedUri(scheme: String?, authority: String?, ownPackage: String): Boolean =
        scheme == "content" && !authority.isNullOrBlank() &&
            authority != ownPackage &&
            !authority.startsWith("$ownPackage.")

    /** Automatic submission is limited to a one-shot, dataless share. */
    fun canAutoSend(
        existingText: String,
        attachmentCount: Int,
        quotedText: String? = null
    ): Boolean = existingText.isBlank() && attachmentCount == 0 && quotedText == null

    /** True when a computer is selected and the target has no device or is that computer. */
    fun canReadSelectedComputer(targetDeviceId: String?, selectedDeviceId: String?): Boolean =
        selectedDeviceId != null && (targetDeviceId == null || targetDeviceId == selectedDeviceId)

    // 50 MiB is 52,428,800 bytes and 100 MiB is 104,857,600, so two files at the per-file limit
    // fit the total, while three 40 MiB files fail it.
    const val MAX_FILES = 10
    const val MAX_FILE_BYTES = 50L * 1024 * 1024
    const val MAX_TOTAL_BYTES = 100L * 1024 * 1024
    const val RECENT_CAP = 8
    const val SHORTCUT_CAP = 4

    /** `true` if [count] files are more than [MAX_FILES]. */
    fun exceedsFileCount(count: Int): Boolean = count > MAX_FILES

    // Checks run in order: empty list, then the first file in list order over the per-file limit,
    // then the sum; the file count is not checked here.
    fun checkFiles(files: List<StagedShareFile>): ShareFileCheck {
        if (files.isEmpty()) return ShareFileCheck.Empty
        files.firstOrNull { it.size > MAX_FILE_BYTES }?.let { return ShareFileCheck.TooLarge(it.name) }
        if (files.sumOf { it.size } > MAX_TOTAL_BYTES) return ShareFileCheck.TotalTooLarge
        return ShareFileCheck.Ok(files)
    }

    /**
     * Keeps the newest session of each managed engine, then fills up to [cap] with the newest
     * remaining sessions, returned newest first.
     */
    fun recentTargets(sessions: List<ShareTarget>, cap: Int = RECENT_CAP): List<ShareTarget> {
        // distinctBy runs before the sort, so for a duplicate id the first occurrence in input
        // order is kept, not the newest.
        val candidates = sessions
            .filter { !it.sessionKey.isNullOrBlank() && it.sessionKey != "new" && it.engine != "main" }
            .distinctBy { it.id }
            .sortedByDescending { it.updatedAtMs }
        // Up to one newest session per managed engine, in SHARE_MANAGED_ENGINES order.
        val representatives = SHARE_MANAGED_ENGINES.mapNotNull { engine ->
            candidates.firstOrNull { it.engine == engine }
        }.map { it.id }
        // With cap 8 and two representatives, six more newest ids are added; if representatives
        // exceed cap, all of them are kept anyway, since take gets zero.
        val ids = representatives +
            candidates.map { it.id }.filterNot { it in representatives }
                .take((cap - representatives.size).coerceAtLeast(0))
        val keep = ids.toSet()
        // The result keeps the candidates' newest-first order, so representatives are not moved to
        // the front.
        return candidates.filter { it.id in keep }
    }

    fun lists(
        connectedEngines: Set<String>,
        sessions: List<ShareTarget>,
        mainTitle: String = mainTitle("cloud"),
        managedDevice: Pair<String, String?>? = null
    ): ShareTargetLists {
        // Only cc, codex and managed engines survive, so recent lists never include engines
        // outside that set.
        val engines = connectedEngines.intersect(
            setOf("cc", "codex") + SHARE_MANAGED_ENGINES
        )
        // Managed sessions without a device id are dropped before ranking.
        val recent = recentTargets(sessions.filter {
            it.engine in engines && (!isManaged(it.engine) || !it.deviceId.isNullOrBlank())
        })
        // main is always first, so newSession is never empty; managed new-session entries appear
        // only when a device with a non-blank id is given.
        val fresh = buildList {
            add(main(mainTitle))
            if ("cc" in engines) add(ShareTarget("cc"))
            if ("codex" in engines) add(ShareTarget("codex"))
            if (managedDevice != null && managedDevice.first.isNotBlank()) {
                SHARE_MANAGED_ENGINES.filter { it in engines }.forEach { engine ->
                    add(ShareTarget(engine, null, managedDevice.first, engineTitle(engine), managedDevice.second))
                }
            }
        }
        return ShareTargetLists(recent, fresh)
    }

    // A stored id that no longer matches either list falls back to the newest recent target, then
    // the first new-session target.
    fun defaultTarget(lastTargetId: String?, lists: ShareTargetLists): ShareTarget {
        val all = lists.recent + lists.newSession
        if (lastTargetId != null) {
            all.firstOrNull { it.id == lastTargetId }?.let { return it }
        }
        return lists.recent.firstOrNull() ?: lists.newSession.first()
    }

    /** Like [defaultTarget], but a matching shortcut target id takes precedence. */
    fun selectionFor(
        shortcutTargetId: String?,
        lastTargetId: String?,
        lists: ShareTargetLists
    ): ShareTarget {
        // A matching shortcut id wins over the last-used id.
        val all = lists.recent + lists.newSession
        return all.firstOrNull { it.id == shortcutTargetId }
            ?: defaultTarget(lastTargetId, lists)
    }

    /** Only an existing session with non-blank text is sent right away. */
    fun sendsImmediately(target: ShareTarget, text: String): Boolean =
        !target.isNewSession && text.isNotBlank()

    // History comes first, so for a repeated id its history copy is kept over the recent one.
    fun shortcutTargets(
        history: List<ShareTarget>,
        recent: List<ShareTarget>,
        cap: Int = SHORTCUT_CAP
    ): List<ShareTarget> = (history + recent).distinctBy { it.id }.take(cap)

    // Control characters separate fields and rows; clean replaces them with spaces in free-text
    // values so a row still splits into the right fields.
    private const val FIELD = '\u001F'
    private const val ROW = '\u001E'
    private fun clean(value: String?) = value.orEmpty().replace(FIELD, ' ').replace(ROW, ' ')

    /** Rows are separated by [ROW], fields within a row by [FIELD]. */
    fun encodeHistory(targets: List<ShareTarget>): String = targets.joinToString(separator = ROW.toString()) {
        // The third field records whether sessionKey was non-null, since the second field is empty
        // in both cases.
        listOf(
            it.engine,
            it.sessionKey.orEmpty(),
            (it.sessionKey != null).toString(),
            clean(it.deviceId),
            clean(it.title),
            clean(it.deviceName),
            it.updatedAtMs.toString(),
            clean(it.cwd)
        ).joinToString(separator = FIELD.toString())
    }

    // Rows with fewer than seven fields or an unknown engine are skipped; a bad timestamp becomes
    // 0, and the eighth cwd field is optional.
    fun decodeHistory(raw: String?): List<ShareTarget> =
        if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            raw.split(ROW).mapNotNull { row ->
                val f = row.split(FIELD)
                if (f.size >= 7 && f[0] in setOf("main", "cc", "codex") + SHARE_MANAGED_ENGINES) {
                    ShareTarget(
                        f[0],
                        if (f[2] == "true") f[1] else null,
                        f[3].takeIf(String::isNotBlank),
                        f[4],
                        f[5].takeIf(String::isNotBlank),
                        f[6].toLongOrNull() ?: 0L,
                        f.getOrNull(7)?.takeIf(String::isNotBlank)
                    )
                } else {
                    null
                }
            }
        }

    // The used target moves to the front, any older copy with the same id is dropped, and the list
    // is cut to cap.
    fun pushHistory(
        history: List<ShareTarget>,
        used: ShareTarget,
        cap: Int = RECENT_CAP
    ): List<ShareTarget> = (listOf(used) + history).distinctBy { it.id }.take(cap)

    // An unknown engine falls back to mainTitle(null), which is "Quanemex AI".
    fun engineTitle(engine: String) = when (engine) {
        "cc" -> "Claude Code"
        "codex" -> "Codex"
        "pi" -> ""
        "opencode" -> "OpenCode"
        "dsh" -> "DeepSeek Harness"
        "kimi" -> "Kimi Code"
        else -> mainTitle(null)
    }

    /**
     * Captured composer text and attachment ids; [matches] tells whether both are still
     * exactly the same.
     */
    data class ComposerSnapshot(
        val text: String,
        val attachmentIds: Set<String>
    ) {
        /**
         * Attachment ids are compared as sets, so order does not matter, but the text must be
         * exactly equal.
         */
        fun matches(currentText: String, currentAttachmentIds: Set<String>) =
            text == currentText && attachmentIds == currentAttachmentIds
    }
}
