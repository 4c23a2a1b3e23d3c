package com.belmevo.app.util

object L10n {
    /**
     * Phases are matched as exact, case-sensitive strings. Any key not listed, including a
     * misspelling or "canceled" with one l, falls through to ringMigrationHint without an error.
     * Several texts tell the user that recordings are kept, so a renamed key quietly loses that
     * message.
     */
    fun ringMigrationPhase(phase: String): String = when(phase) {
        "uncertain" -> s("Result unconfirmed. Reconnect to verify. For an incorrect or expired code, cancel and generate another on the old device. Case RESET also cancels an unfinished transfer. Connection failure does not mean recordings were erased.",
            "结果未确认。先重新连接验证；码不正确或过期时，在旧端取消并重新生成。也可用盒上RESET取消未完成迁移。不要把连接失败当成录音已被删除。")
        "issued" -> s("One use, valid for 5 minutes. Select the endpoint outside the case, dock with the lid open, tap the round button, then enter this code on the new device. Restarting cancels the code.",
            "码仅可用一次，5分钟内有效。先在盒外拨到要更换的档位，再放入开盖盒、短按圆键，最后在新设备输入此码连接。重启会使码失效。")
        "connecting" -> s("Connecting and checking the selected endpoint…",
            "正在连接并验证所选档位…")
        "ownership" -> s("Ownership could not be confirmed. Use the same account and retry online.",
            "尚未确认这枚戒指属于当前账号，请登录同一账号并联网重试。")
        "migrated" -> s("This device’s binding is verified. Ring recordings are retained.",
            "当前设备的绑定已验证，戒指录音保留。")
        "expired" -> s("Transfer code expired. Generate another on a bound device.",
            "迁移码已过期，请在仍绑定的设备上重新生成。")
        "cancelled" -> s("Transfer code cancelled. Old bindings and recordings remain.",
            "迁移码已取消。旧绑定和录音保留。")
        "cancelling" -> s("Cancelling transfer code…", "正在取消迁移码…")
        "armingErase" -> s("Requesting physical erase confirmation…",
            "正在请求实体清空确认…")
        "eraseArmed" -> s("Not erased yet: triple-tap the ring button within 30 seconds in the powered open case. Removing the Ring cancels confirmation.",
            "尚未清空：请在30秒内于供电开盖盒内连续短按圆键三次。取出戒指会取消确认。")
        "eraseCheck" -> s("Wait for erasure and restart, then add the Ring using first-time pairing. Recovery completes only after binding succeeds. If you did not physically confirm, enter recovery again.",
            "请等待戒指完成清空并重启，再按首次配对步骤重新添加。只有重新绑定成功才算恢复完成；若未进行实体确认，请重新进入恢复。")
        "recoveryReady" -> s("Recovery connected. Check the hardware ID below. Recordings have not been erased.",
            "已连接恢复通道，请核对下方设备编号。录音尚未清空。")
        "invalid" -> s("Enter the full 32 hexadecimal digits; hyphens are allowed.",
            "请输入完整的32位十六进制迁移码，可保留短横线。")
        "issuing" -> s("Requesting transfer authorization…", "正在请求迁移码授权…")
        else -> ringMigrationHint
    }

    /**
     * Every text below is a getter, so s runs again on each read and no result is kept in a field.
     * Each call passes the English text first and the Chinese text second.
     */
    val ringUpdateSection: String
        get() = s("Prototype firmware update", "测试版固件更新")

    val ringUpdateLoading: String
        get() = s("Reading the selected file…", "正在读取所选文件…")

    val ringUpdateChoose: String
        get() = s("Choose firmware file", "选择固件文件")

    val ringUpdateStart: String
        get() = s("Start / resume update", "开始 / 继续更新")

    val ringUpdateCancel: String
        get() = s("Cancel update", "取消更新")

    val ringUpdateRead: String
        get() = s("Check update result", "查询更新结果")

    /**
     * The steps here repeat the ones in the "dock_power_or_busy" reason: select Phone mode, dock
     * in a powered case, release the button. Change both texts together so they stay the same.
     */
    val ringUpdateHint: String
        get() = s("Choose the R7 .bin file supplied for this prototype. Select Phone mode before placing the Ring in its powered case, then release the button. Recording and pointer input pause during the update; the Ring then restarts.",
            "选择研发提供的 R7 .bin 文件。先将戒指拨到手机档，再放入已接电的充电盒并松开圆键。更新时暂停录音和光标，完成后会自动重启。")

    val ringUpdateOffline: String
        get() = s("Ring disconnected. Reconnect to check the result or resume an unfinished upload.",
            "戒指未连接。重新连接后可查询结果，或继续未完成的上传。")

    val ringUpdateVersion: String
        get() = s("Running firmware", "当前固件")

    val ringUpdateTarget: String
        get() = s("Selected file", "所选文件")

    /**
     * Unknown phases recurse once into the "failed" branch, which is matched directly, so the
     * recursion ends after one step. An unexpected phase therefore shows "result unconfirmed" and
     * never a success message. Keys must match exactly; this function uses "canceled" with one l.
     */
    fun ringUpdatePhase(phase: String): String = when(phase) {
        "selected" -> s("File selected. Update has not started.",
            "文件已选好，尚未开始更新。")
        "uploading" -> s("Uploading firmware…", "正在上传固件…")
        "paused" -> s("Upload paused. Reconnect, then resume.",
            "上传已暂停。连接后点继续更新。")
        "verifying" -> s("Checking the uploaded file…",
            "正在检查上传的文件…")
        "erasing" -> s("Preparing update storage…", "正在准备更新空间…")
        "checking" -> s("Checking the Ring…", "正在检查戒指状态…")
        "rebooting" -> s("Waiting for the Ring to restart and confirm its firmware. Keep the case powered.",
            "正在等待戒指重启并确认新固件。保持充电盒通电。")
        "done" -> s("Update complete. The Ring confirmed it is running the selected firmware.",
            "更新完成，戒指已确认运行所选固件。")
        "failed" -> s("Update result is unconfirmed. Check again.",
            "更新结果尚未确认，请重新查询。")
        "canceled" -> s("Update cancelled. Previous firmware kept.",
            "更新已取消，原固件保留。")
        "idle" -> s("Choose a file, then start the update.",
            "选择文件后，再点开始更新。")
        else -> ringUpdatePhase("failed")
    }

    /**
     * Reasons with no branch get the generic message, which asks the user to check, cancel and
     * retry. "dock_power_or_busy", "device_error_2" and "device_error_3" share one message, so
     * they cannot be told apart here. A new reason code needs its own branch to get a specific
     * message.
     */
    fun ringUpdateReason(reason: String): String = when(reason) {
        "update_unavailable" -> s("This Ring firmware does not support this update method.",
            "当前戒指固件尚不支持此更新方式。")
        "dock_power_or_busy",
        "device_error_2",
        "device_error_3" -> s("Update is unavailable now. Remove the Ring, select Phone mode, dock it in a powered case, release the button and wait for recording to finish and battery and temperature to recover.",
            "现在不能更新。请取出戒指、拨到手机档，再放入已接电的充电盒并松开圆键，等待录音结束且电量和温度适合充电后重试。")
        "another_update" -> s("Another update is present on the Ring. Cancel it before choosing a file.",
            "戒指上已有另一份更新。先取消原更新，再选择文件。")
        "invalid_image" -> s("This file cannot be read or is not compatible R7 firmware. Choose the supplied .bin file again.",
            "无法读取此文件，或它不是兼容的 R7 固件。请重新选择研发提供的 .bin 文件。")
        "not_installed" -> s("The Ring is running different firmware. This update did not complete. Select the file and retry.",
            "戒指仍运行其他固件，本次更新未完成。请重新选择文件后重试。")
        "rolled_back" -> s("The new firmware did not pass startup checks. The Ring restored its previous firmware. Keep the file for investigation.",
            "新固件未通过启动检查，戒指已恢复原固件。请保留文件并交由研发检查。")
        "response_timeout"
            -> s("No confirmation from the Ring. Check again, then resume or cancel the update.",
            "未收到戒指确认。请重新查询，再继续或取消更新。")
        "restart_unconfirmed"
            -> s("Restart outcome is unconfirmed. Keep the case powered, reconnect and check the result.",
            "尚未确认重启结果。保持充电盒通电，重新连接后查询结果。")
        "restart_not_accepted" ->
            s("Restart was not confirmed. Check the result, then retry.",
                "尚未确认开始重启。请查询结果后重试。")

        "cancel_unconfirmed" ->
            s("Cancellation was not confirmed. Check again.",
                "取消结果未确认。请重新查询。")

        "write_unconfirmed" ->
            s("Delivery was not confirmed. Check again, then resume or cancel the update.",
                "发送结果未确认。请重新查询，再继续或取消更新。")

        "different_image" ->
            s("The Ring report does not match the selected file. Cancel the update and choose the file again.",
                "戒指回报与所选文件不一致。请先取消更新，再重新选择文件。")

        else -> s("The Ring could not complete the update. Check its status, cancel and retry. If it fails again, keep the file for investigation.",
            "戒指未能完成更新。请查询结果，取消后重试；若再次失败，请保留固件文件交由研发检查。")
    }

    val ringPhonePointer: String
        get() = s("Phone pointer", "手机档光标")

    val ringPointerScope: String
        get() = s("Applies to Phone mode. Voice and Mac mode are unchanged.",
            "只影响手机档。语音和 Mac 档不变。")

    val ringPointerRead: String
        get() = s("Read settings again", "重新读取设置")

    val ringPointerWaiting: String
        get() = s("Waiting for the Ring to confirm…", "正在等待戒指确认…")

    val ringPointerUnknown: String
        get() = s("Current settings are unconfirmed. Connect the Ring and read them again.",
            "尚未确认当前设置，请连接戒指后重新读取。")

    /**
     * Pairs with ringPointerUnknown. This text is for a write with no reply, where the last
     * confirmed value is kept; ringPointerUnknown is for when no value has been confirmed yet.
     */
    val ringPointerFailed: String
        get() = s("Settings were not confirmed. The last confirmed value is kept. Read settings again.",
            "未收到设置确认，上次确认值已保留。请重新读取。")

    val ringPointerUnavailable: String
        get() = s("Optical input is not ready on this Ring firmware. Pointer movement and calibration are unavailable.",
            "此版戒指的光学功能尚未就绪，暂时不能移动或校准光标。")

    val ringPointerCalibrate: String
        get() = s("Calibrate direction", "校准方向")

    val ringPointerCancel: String
        get() = s("Cancel calibration", "取消校准")

    /**
     * This says direction is shared by Phone and Mac, while ringPointerScope says the other
     * settings apply only to Phone mode. Keep both texts in line with each other.
     */
    val ringPointerDirection: String
        get() = s("Wear the Ring and swipe once toward the right of the screen. Direction is saved on the Ring for both Phone and Mac.",
            "戴好戒指，向屏幕右方滑动一次。方向会保存在戒指中，供手机和 Mac 共用。")
}
