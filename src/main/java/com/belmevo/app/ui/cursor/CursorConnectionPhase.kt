/*
 * Lists the Cursor connection states shown to the user and gives each one a set of capability
 * flags plus English and Chinese title and detail text. Each flag is either an equality check or
 * membership in a fixed set of constants. A new constant must therefore be placed in each set
 * deliberately. The exhaustive `when` blocks only force new text to be written.
 */
package com.belmevo.app.ui.cursor

/** User-visible Cursor connection state. */
enum class CursorConnectionPhase {
    CHECKING,
    READY,
    READ_ONLY,
    DESKTOP_ACCESS_REQUIRED,
    CURSOR_DESKTOP_MISSING,
    BRIDGE_MISSING,
    LAUNCHING,
    E2E_POLICY_PENDING,
    SNAPSHOT_PENDING,
    UNSUPPORTED,
    SERVER_UNREACHABLE;

    val isReady: Boolean get() = this == READY
    /**
     * This is true for every state except CHECKING, CURSOR_DESKTOP_MISSING, BRIDGE_MISSING and
     * SERVER_UNREACHABLE, so tasks stay browsable while security checks are still pending.
     */
    val canBrowseTasks: Boolean
        get() = this in setOf(READY, READ_ONLY, DESKTOP_ACCESS_REQUIRED, LAUNCHING, E2E_POLICY_PENDING, SNAPSHOT_PENDING, UNSUPPORTED)
    /**
     * BRIDGE_MISSING and CURSOR_DESKTOP_MISSING both count as reached here, because the server
     * answered even though the Mac side did not.
     */
    val serverReached: Boolean get() = this != CHECKING && this != SERVER_UNREACHABLE
    /**
     * This is the canBrowseTasks set plus CURSOR_DESKTOP_MISSING, since that state means the Mac
     * answered but Cursor is absent; BRIDGE_MISSING stays out.
     */
    val macReached: Boolean
        get() = this in setOf(READY, READ_ONLY, DESKTOP_ACCESS_REQUIRED, CURSOR_DESKTOP_MISSING, LAUNCHING, E2E_POLICY_PENDING, SNAPSHOT_PENDING, UNSUPPORTED)
    /**
     * The two pending security states count as runtime-ready here but not as securityReady, so
     * both flags can differ for the same phase.
     */
    val runtimeReady: Boolean get() = this in setOf(READY, READ_ONLY, E2E_POLICY_PENDING, SNAPSHOT_PENDING)
    val securityReady: Boolean get() = this == READY || this == READ_ONLY
    /**
     * These states and those in securityReady never overlap, so at most one of the two flags is
     * true.
     */
    val securityPending: Boolean get() = this == E2E_POLICY_PENDING || this == SNAPSHOT_PENDING
    val isProgress: Boolean get() = this in setOf(CHECKING, LAUNCHING, E2E_POLICY_PENDING, SNAPSHOT_PENDING)

    /**
     * LAUNCHING and SNAPSHOT_PENDING share a title, and so do READ_ONLY and UNSUPPORTED; only
     * detail tells them apart.
     */
    fun title(isZh: Boolean): String = when (this) {
        CHECKING -> if (isZh) "正在检查 Cursor" else "Checking Cursor"
        READY -> if (isZh) "Cursor Desktop 已同步" else "Cursor Desktop synced"
        READ_ONLY -> if (isZh) "Cursor 历史已同步" else "Cursor history synced"
        DESKTOP_ACCESS_REQUIRED -> if (isZh) "需要开启 Cursor Desktop Bridge" else "Enable Cursor Desktop Bridge"
        CURSOR_DESKTOP_MISSING -> if (isZh) "未安装 Cursor" else "Cursor is not installed"
        BRIDGE_MISSING -> if (isZh) "Quanemex Bridge 正在连接" else "Quanemex Bridge is connecting"
        LAUNCHING -> if (isZh) "正在同步 Cursor 任务" else "Syncing Cursor tasks"
        E2E_POLICY_PENDING -> if (isZh) "正在确认安全策略" else "Confirming security policy"
        SNAPSHOT_PENDING -> if (isZh) "正在同步 Cursor 任务" else "Syncing Cursor tasks"
        UNSUPPORTED -> if (isZh) "Cursor 历史已同步" else "Cursor history synced"
        SERVER_UNREACHABLE -> if (isZh) "无法连接服务器" else "Server unreachable"
    }

    fun detail(isZh: Boolean): String = when (this) {
        CHECKING -> if (isZh) "正在读取 Quanemex Bridge 和真实 Cursor Desktop 任务状态。" else "Reading Quanemex Bridge and real Cursor Desktop task status."
        READY -> if (isZh) "手机中的消息会继续当前 Cursor Desktop 任务。" else "Phone messages continue the current Cursor Desktop task."
        READ_ONLY -> if (isZh) "可查看这个真实 Cursor 任务。输入框仍打开，发送交给这台电脑上的 Cursor。" else "This real Cursor task is available to read. The composer stays open; send goes to Cursor on this computer."
        DESKTOP_ACCESS_REQUIRED -> if (isZh) "请在 Cursor 设置 → Beta → Desktop Bridge 中开启。Cursor 窗口不需要一直打开。" else "Turn on Cursor Settings → Beta → Desktop Bridge. The Cursor window does not need to stay open."
        CURSOR_DESKTOP_MISSING -> if (isZh) "请先在这台 Mac 上安装或更新 Cursor。" else "Install or update Cursor on this Mac."
        BRIDGE_MISSING -> if (isZh) "请确认这台 Mac 的 Quanemex Bridge 已安装并在后台运行。" else "Make sure Quanemex Bridge is installed and running in the background on this Mac."
        LAUNCHING -> if (isZh) "Quanemex Bridge 正在读取真实 Cursor Desktop 任务；Cursor 会按需启动。" else "Quanemex Bridge is reading real Cursor Desktop tasks; Cursor launches only when needed."
        E2E_POLICY_PENDING -> if (isZh) "连接已建立，正在确认端到端加密策略。" else "Connected; confirming the end-to-end encryption policy."
        SNAPSHOT_PENDING -> if (isZh) "连接已建立，正在等待首个加密任务快照。" else "Connected; waiting for the first encrypted task snapshot."
        UNSUPPORTED -> if (isZh) "Cursor 尚未向当前安装开放 Desktop Bridge；真实历史仍会同步，开放后即可从手机继续任务。" else "Cursor has not enabled Desktop Bridge for this installation yet. Real history still syncs, and phone continuation will become available when Cursor enables it."
        SERVER_UNREACHABLE -> if (isZh) "请检查网络后重试。" else "Check your network and try again."
    }
}
