package com.belmevo.app.util

import java.util.Locale

object L10n {
  // Localized labels, titles, messages and status strings for the file transfer screens.
  object RemoteFiles {
    /**
     * Every label is a getter, so localize runs on each read rather than once at first access.
     */
    val entry get() = localize("Files", "传文件")
    val title get() = localize("File transfer", "文件传输")
    val browseTab get() = localize("Computer files", "电脑文件")
    val transfersTab get() = localize("Transfers", "传输列表")
    val thisComputer get() = localize("This Computer", "此电脑")
    /**
     * A null or unrecognized kind shows the fallback, which is returned untranslated.
     */
    fun rootName(kind: String?, fallback: String): String = when (kind) {
      "desktop" -> localize("Desktop", "桌面")
      "downloads" -> localize("Downloads", "下载")
      "documents" -> localize("Documents", "文稿")
      "music" -> localize("Music", "音乐")
      "pictures" -> localize("Pictures", "图片")
      "movies" -> localize("Movies", "影片")
      else -> fallback
    }
    val back get() = localize("Back", "后退")
    val up get() = localize("Up", "上一级")
    val newFolder get() = localize("New folder", "新建文件夹")
    val untitledFolder get() = localize("untitled folder", "未命名文件夹")
    val select get() = localize("Select", "选择")
    val emptyFolder get() = localize("This folder is empty", "此文件夹为空")
    val loading get() = localize("Loading…", "正在读取…")
    val cannotOperateHere get() = localize("This action isn't available here", "无法在当前目录下进行此操作")
    val cannotOpenFolder get() = localize("Couldn't open this folder", "无法打开该文件夹")
    val rename get() = localize("Rename", "重命名")
    val delete get() = localize("Delete", "删除")
    fun deleteTitle(name: String) =
      localize("Delete “$name”?", "删除“$name”？")
    val deleteMessage
      get() = localize(
        "Deleted files can't be recovered.",
        "删除该文件将无法恢复。",
      )
    val deleteFailed get() = localize("Couldn't delete the file", "删除文件失败")
    val renameFailed get() = localize("Couldn't rename", "重命名失败")
    val createFolderFailed get() = localize("Couldn't create the folder", "创建文件夹失败")
    val permissionTitle
      get() = localize(
        "Can't access this location",
        "无法访问此文件路径",
      )
    val permissionDenied
      get() = localize(
        "The computer doesn't allow access. Allow it on the computer and try again. Turning on Full Disk Access in System Settings › Privacy & Security on the computer avoids asking each time.",
        "被控端无访问权限，可前往被控端授权后再试。建议在被控端系统“设置”-“隐私与安全性”，开启“完全磁盘访问权限”，开启后无需手动授权。",
      )
    val permissionPending
      get() = localize(
        "The computer doesn't allow access. On the computer, open System Settings › Privacy & Security › Files and Folders, allow this location, then try again.",
        "被控端无访问权限，可前往被控端系统“设置”-“隐私与安全性”-“文件与文件夹”，开启对应路径访问权限后再试。",
      )
    val enterDesktop get() = localize("Go to desktop", "进入桌面")
    val ok get() = localize("OK", "确定")
    val sendToComputer get() = localize("Send to computer", "发送到电脑")
    val pickFiles get() = localize("Choose files", "选择文件")
    val pickMedia get() = localize("Choose photos or videos", "选择照片或视频")
    val pickFolder get() = localize("Choose a folder", "选择文件夹")
    /**
     * A count of zero or less shows the bare label without a number.
     */
    fun fetch(count: Int) =
      if (count > 0) localize("Get ($count)", "取回 ($count)") else localize("Get", "取回")
    fun conflictTitle(name: String) =
      localize("“$name” already exists", "“$name” 文件已存在")
    val overwrite get() = localize("Replace", "覆盖")
    val keepBoth get() = localize("Keep both", "保留两者")
    val skip get() = localize("Skip", "跳过")
    val applyToAll get() = localize("Apply to all files", "应用到全部文件")
    val unsupportedHost
      get() = localize(
        "This computer can't transfer files yet",
        "这台电脑暂不支持传文件",
      )
    val channelOpening
      get() = localize(
        "Opening the file channel…",
        "正在建立文件通道…",
      )
    val notConnected get() = localize("Files are available once connected", "连接恢复后可传文件")
    val channelInterrupted
      get() = localize(
        "File transfer was interrupted. Go back to the remote screen and reopen Files after it reconnects",
        "文件传输中断，请返回远控画面，重新连接后再打开传文件",
      )
    val featuresUnavailable
      get() = localize(
        "Couldn't read this computer's file transfer support",
        "无法读取这台电脑的文件传输能力",
      )
    val returnToScreen get() = localize("Back", "返回")
    fun transferredCount(count: Int) =
      localize("$count files transferred", "已传输 $count 个文件")
    val noTransfers get() = localize("No transfers yet", "暂无传输任务")
    val stateWaiting get() = localize("Waiting", "等待中")
    val stateScanning get() = localize("Getting file info", "正在获取文件信息")
    /**
     * Locale.US keeps the decimal point a dot whatever the device locale, so speed always reads
     * like "2.4MB/s". Percent must already be scaled to 0–100; "%.0f" rounds, so 42.7 shows as
     * "43%" and 99.6 shows as "100%" while the transfer is still running.
     */
    fun stateTransferring(megabytesPerSecond: Double, percent: Double, remaining: String): String {
      return if (isZh()) {
        String.format(Locale.US, "%.1fMB/s - %.0f%% (剩余%s)", megabytesPerSecond, percent, remaining)
      } else {
        String.format(Locale.US, "%.1fMB/s - %.0f%% (%s left)", megabytesPerSecond, percent, remaining)
      }
    }
    /**
     * Same rounding and scaling as the transferring state: 99.6 shows as "Paused - 100%".
     */
    fun statePaused(percent: Double): String {
      return if (isZh()) {
        String.format(Locale.US, "已暂停 - %.0f%%", percent)
      } else {
        String.format(Locale.US, "Paused - %.0f%%", percent)
      }
    }
    val stateSent get() = localize("✓ Sent", "✓ 已发送")
    val stateReceived get() = localize("✓ Received", "✓ 已接收")
    val stateCancelled get() = localize("Cancelled", "已取消")
    /**
     * Exactly one name shows that name. Any other size, including an empty list, shows the count,
     * so an empty list reads "0 files…". names[0] is read only when the size is 1.
     */
    fun notOverwritten(names: List<String>) =
      if (names.size == 1) {
        localize(
          "Couldn't replace; saved as “${names[0]}”",
          "无法覆盖，已存为“${names[0]}”",
        )
      } else {
        localize(
          "${names.size} files couldn't be replaced and were saved under new names",
          "${names.size} 个文件无法覆盖，已另存为新名称",
        )
      }
    /**
     * The reason is shown exactly as given after the marker, with no translation here.
     */
    fun stateFailed(reason: String) = "⚠ $reason"
    val pause get() = localize("Pause", "暂停")
    val resume get() = localize("Resume", "继续")
    val cancel get() = localize("Cancel", "取消")
    val retry get() = localize("Retry", "重试")
    val removeRecord get() = localize("Delete record", "删除记录")
    val share get() = localize("Share", "分享")
    val open get() = localize("Open", "打开")
    val startAll get() = localize("Start all", "全部开始")
    val pauseAll get() = localize("Pause all", "全部暂停")
    val cancelAll get() = localize("Cancel all", "全部取消")
    val clearFinished get() = localize("Clear finished", "清除完结任务")
    val confirmStopTitle
      get() = localize(
        "Stop the current file transfer?",
        "确定终止当前文件传输吗？",
      )
    val confirmStop get() = localize("Stop", "确定终止")
    val confirmClearTitle
      get() = localize(
        "Clear all finished tasks?",
        "确认清除全部已完结任务？",
      )
    val recordRemoved
      get() = localize("Transfer record deleted", "已经删除传输记录")
    val lowVersionTitle
      get() = localize(
        "Linkdesk on the computer is out of date",
        "被控端版本较低",
      )
    val lowVersionMessage
      get() = localize(
        "Update Linkdesk on the computer to pause transfers and move files more easily",
        "升级被控端后，可支持暂停传输任务，传输文件更便捷",
      )
    /**
     * Maps a failure reason code to a message. Codes not listed here, including an empty one, fall
     * back to a generic message worded by direction. Both permission codes share one short title;
     * the longer explanations are the separate permissionDenied and permissionPending strings.
     */
    fun failure(reason: String, upload: Boolean) = when (reason) {
      "too_large" -> localize("File exceeds the 2 GB limit", "文件超过 2 GB 上限")
      "permission_denied", "permission_pending" -> permissionTitle
      "disk_full" -> localize(
        "Not enough disk space. Free some up and retry",
        "磁盘空间不足，请清理后重试",
      )
      "not_found" -> localize("File not found", "文件不存在")
      "hash_mismatch" -> localize(
        "Transfer failed. Start it again",
        "文件传输失败，请重新发起传输",
      )
      "unsupported" -> lowVersionTitle
      "not_resumable" -> localize(
        "The file changed and can't resume",
        "文件信息变更，无法断点续传",
      )
      else -> if (upload)
        localize(
          "Couldn't send the file. Retry",
          "文件发送失败，请重试",
        )
      else
        localize(
          "Couldn't receive the file. Retry",
          "文件接收失败，请重试",
        )
    }
  }
}
