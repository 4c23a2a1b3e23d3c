package com.belmevo.app.util

// This file shows part 11 of 27 of the L10n class. The other parts are not shown here.
// This part holds localized UI strings for end-to-end encryption, storage, device skills,
// devices, and hardware binding. Each string has an English and a Chinese form.
// Listed members used here, declared in other parts:
//   private fun s(en: String, zh: String): String
class L10n {

    /**
     * Each property is a getter, so s runs again on every read and nothing is cached. Platform
     * names read the same in both languages.
     */
    val e2eBridgeUpgradeMac get() = s("Mac", "Mac")
    val e2eBridgeUpgradeWindows get() = s("Windows", "Windows")
    val e2eRegistrationFailed get() = s(
        "Couldn't register this phone for Advanced Privacy. Check your network and try again.",
        "无法为这台手机注册高级隐私。请检查网络后重试。",
    )

    // E2E Safety Number
    val e2eSafetyNumberTitle get() = s("Safety Number", "安全码对比")
    val e2eSafetyNumberDesc get() = s(
        "Compare with the code in your Mac terminal; if they match, no one can intercept your conversations.",
        "请与你的 Mac 终端上的安全码比对；如果一致，说明没有人能窃听你的对话。",
    )
    val e2eSafetyNumberLoading get() = s("Loading peer keys…", "正在加载设备密钥…")
    /**
     * The \n forces a two-line layout in both languages, so keep it when editing either form.
     */
    val e2eSafetyNumberNoPeers get() = s(
        "No peer devices found.\nMake sure your Mac bridge has published its key.",
        "未找到对端设备。\n请确认 Mac 桥接端已发布密钥。",
    )
    val e2eSafetyNumberMarkVerified get() = s("Mark as Verified", "标记为已验证")
    val e2eSafetyNumberVerified get() = s("Verified ✓", "已验证 ✓")
    val e2eSafetyNumberDeviceId get() = s("Device ID", "设备 ID")
    val e2eSafetyNumberMyDevice get() = s("This device", "本设备")
    val e2eSafetyNumberPeerDevice get() = s("Mac bridge", "Mac 桥接")
    val e2eSafetyNumberLoadFailed get() = s("Failed to load peer keys", "加载设备密钥失败")

    // E2E Status Badge
    val e2eBadgeLabel get() = s("E2E", "E2E")

    // E2E Recovery Phrase
    val e2eRecoveryTitle get() = s("Recovery Phrase", "恢复短语")
    val e2eRecoveryDesc get() = s(
        "This is your device's private recovery code. Lumora never sees it. If you lose all your devices and this code, your encrypted history will be permanently unrecoverable.",
        "这是你设备的私钥恢复码。Lumora 永远无法看到它。如果你丢失所有设备且没有此恢复码，你的加密历史记录将永久无法恢复。",
    )
    val e2eRecoveryCode get() = s("Recovery Code", "恢复码")
    val e2eRecoveryCopied get() = s("Copied", "已复制")
    val e2eRecoveryIHaveSaved get() = s("I've Saved My Recovery Code", "我已保存恢复码")
    val e2eRecoveryCopy get() = s("Copy", "复制")
    val e2eRecoveryImport get() = s("Import from Clipboard", "从剪贴板导入")
    val e2eRecoveryImportSucceeded get() = s(
        "Recovery identity imported. Device keys will be republished.",
        "恢复身份已导入，设备密钥将重新发布。",
    )
    val e2eRecoveryImportFailed get() = s(
        "The recovery package is invalid or damaged.",
        "恢复包无效或已损坏。",
    )
    val e2eRecoveryWarning get() = s(
        "⚠ Store this somewhere safe — losing it means losing access to your encrypted history if all devices are lost.",
        "⚠ 请妥善保存——一旦丢失且所有设备均不可用，加密历史记录将永久无法恢复。",
    )

    // E2E Support Access
    val e2eSupportTitle get() = s("Support Access", "支持访问权限")
    val e2eSupportDesc get() = s(
        "Grant Lumora support team temporary access to decrypt a session for troubleshooting. Access expires automatically.",
        "授权 Lumora 支持团队临时解密某个会话以排查问题。权限将自动过期。",
    )
    val e2eSupportGrant get() = s("Grant Support Access", "授权支持访问")
    /**
     * cc_sessions stays untranslated in both forms, so the hint names the same identifier
     * whichever language is shown.
     */
    val e2eSupportSessionIdHint get() = s("Session ID (from cc_sessions)", "会话 ID（来自 cc_sessions）")
    val e2eSupportRevokeGrant get() = s("Revoke", "撤销")
    val e2eSupportActiveGrants get() = s("Active Grants", "当前有效授权")
    val e2eSupportNoGrants get() = s("No active support grants", "暂无有效授权")
    /**
     * This is fixed text with no parameter. The 72-hour figure is written literally in both forms,
     * so changing the stated lifetime means editing both.
     */
    val e2eSupportExpiresIn get() = s("Expires in 72 h", "72 小时后过期")
    val e2eSupportGranted get() = s("Granted", "已授权")
    val e2eSupportGrantFailed get() = s("Grant failed", "授权失败")
    val e2eSupportRevokeFailed get() = s("Revoke failed", "撤销失败")
    val e2eSupportLoadFailed get() = s("Failed to load grants", "加载授权列表失败")
    val e2eSupportNoKey get() = s(
        "E2E is disabled or no session key available for this session.",
        "E2E 已关闭或该会话无可用密钥。",
    )

    // Storage Settings
    val storage get() = s("Storage", "存储")
    val storageSubtitle get() = s("Manage cached files", "管理缓存文件")
    val localCache get() = s("Local Cache", "本地缓存")
    val cloudStorage get() = s("Cloud Storage", "云端存储")
    val cachedFiles get() = s("Cached Files", "缓存文件")
    val clearAll get() = s("Clear All", "全部清除")
    val clearAllConfirm get() = s("Remove all cached files?", "删除所有缓存文件？")
    val noFiles get() = s("No cached files", "无缓存文件")
    /**
     * mb arrives already formatted as text, so the caller decides its rounding and decimal places.
     * For example, mb "12.5" with count 3 gives "12.5 MB · 3 files". count is inserted as given in
     * both forms.
     */
    fun storageSize(mb: String, count: Int) = s("$mb MB · $count files", "$mb MB · $count 个文件")

    // Device Skill Cards
    val deviceSkillCalendar get() = s("Calendar", "日历")
    val deviceSkillCalendarDesc get() = s("Read and create calendar events", "读取和创建日历事件")
    val deviceSkillContacts get() = s("Contacts", "通讯录")
    val deviceSkillContactsDesc get() = s("Search and read contacts", "搜索和读取联系人")
    val deviceSkillLocation get() = s("Location", "位置")
    val deviceSkillLocationDesc get() = s("Get current location", "获取当前位置")
    val deviceSkillReminders get() = s("Reminders", "提醒事项")
    val deviceSkillRemindersDesc get() = s("Create and manage reminders", "创建和管理提醒事项")
    val deviceSkillHealth get() = s("Health", "健康")
    val deviceSkillHealthDesc get() = s("Query and export long-term health data", "查询和导出长期健康数据")
    val healthMedicalRecordsTitle get() = s("Medical records", "医疗记录")
    val healthMedicalRecordsDesc get() = s(
        "Authorized separately from everyday Health data. Vantix requests and reads clinical records (allergies, conditions, labs, medications, immunizations) only when this is on; when off, assistant requests for medical records are reported as not authorized.",
        "与日常健康数据分开授权。只有打开这里，Vantix 才会请求并读取临床记录（过敏、疾病、化验、用药、疫苗等）；关闭后助手查询医疗记录会显示未授权。",
    )
    val deviceSkillAuthorized get() = s("Authorized", "已授权")
    val deviceSkillDenied get() = s("Denied", "已拒绝")
    val deviceSkillNotRequested get() = s("Not requested", "未请求")
    val deviceSkillEnable get() = s("Enable", "启用")
    val deviceSkillOpenSettings get() = s("Open Settings", "打开设置")
    val deviceSkillEnabled get() = s("Enabled", "已启用")
    val deviceSkillDisabled get() = s("Disabled", "已禁用")
    /**
     * English adds "s" for every n other than 1, so 0 gives "0 tools", 1 gives "1 tool" and 3
     * gives "3 tools". Chinese has no plural form and always reads "n 个工具".
     */
    fun deviceSkillTools(n: Int) = s("$n tool${if (n == 1) "" else "s"}", "$n 个工具")
    val deviceSkillComingSoon get() = s("Coming Soon", "即将推出")
    val deviceSkillPhase2 get() = s("Phase 2", "第二阶段")
    val deviceSkillTest get() = s("Test", "测试")
    val deviceSkillTesting get() = s("Testing...", "测试中...")
    val deviceSkillTestSuccess get() = s("Test passed", "测试通过")
    val deviceSkillTestFailed get() = s("Test failed", "测试失败")

    // Device card / manager
    val deviceMyDevices get() = s("My Devices", "我的设备")
    val deviceManageTitle get() = s("My Devices & Nearby", "我的设备和附近设备")
    val deviceDetails get() = s("Details", "详细信息")
    val deviceDone get() = s("Done", "完成")
    val deviceConnected get() = s("Connected", "已连接")
    val deviceOffline get() = s("Offline", "未检测到")
    val deviceForget get() = s("Forget", "解绑")
    val deviceForgetConfirmTitle get() = s("Forget This Device?", "解绑此设备？")
    val deviceForgetConfirmMessage get() = s(
        "After unbinding, others can bind this device. Your chat history stays in the cloud.",
        "解绑后，其他人可以绑定此设备。您的聊天记录保留在云端。",
    )
    val deviceCancel get() = s("Cancel", "取消")
    val deviceNoDeviceDetected get() = s("No device detected — make sure hardware is powered on", "未检测到设备，请确认硬件已开机")
    val deviceNoBoundDevices get() = s("No bound devices yet", "尚未绑定任何设备")
    val deviceActivated get() = s("Activated", "激活时间")
    val deviceWarranty get() = s("Warranty", "保修期")
    val deviceBattery get() = s("Battery", "电量")
    val deviceFirmware get() = s("Firmware", "固件")

    // Device manager
    val deviceManageSubtitle get() = s("Bound devices · unbind", "已绑定设备 · 解绑")
    val deviceNearbyDevices get() = s("Nearby Devices", "附近设备")
    val deviceScan get() = s("Scan", "扫描")
    val deviceScanning get() = s("Scanning...", "扫描中...")
    val deviceTapScan get() = s("Tap Scan to find nearby Vantix devices", "点击扫描查找附近的 Vantix 设备")
    val deviceConnect get() = s("Connect", "连接")

    // Multi-device
    val deviceNewDevice get() = s("New Device", "新设备")
    val deviceConnecting get() = s("Connecting...", "连接中...")
    val deviceSwitchToThis get() = s("Switch to This", "切换到此设备")
    val deviceUsingOnAnother get() = s("In use on another phone", "在另一台手机上使用")
    val deviceTakenOver get() = s("Taken over on your other phone", "已在你的另一台手机上接管")
    val deviceTakingOver get() = s("Taking over from another phone…", "正在从另一台手机接管…")
    val deviceTakeoverTimeout get() = s("No response — please try again", "对方未响应，请重试")

    // Hardware login / binding verification
    val hwNotYoursTitle get() = s("Device Not Linked to This Account", "设备未关联此账号")
    val hwNotYoursMessage get() = s(
        "The connected Vantix hardware belongs to another account and has been disconnected. Please sign in with the account that owns this device.",
        "附近的 Vantix 硬件已绑定其他账号，已断开连接。请使用绑定该设备的账号登录。",
    )
    val hwForeignNearbyTitle get() = s("Nearby Vantix hardware belongs to another account", "附近的 Vantix 硬件属于其他账号")
    val hwForeignNearbyHint get() = s(
        "Sign in with the account that owns it, or re-pair manually from device management.",
        "使用绑定该设备的账号登录后即可连接；也可在设备管理中手动重新配对。",
    )
    val hwBindingVerifying get() = s("Checking ownership...", "正在核对设备归属...")
    val hwBindingBinding get() = s("Binding device...", "正在绑定设备...")
    /**
     * The 5-second hold appears here, in hwBindingNotOwned and in the Chinese form of
     * hwBindingPairingExpired. Keep the number the same in all three.
     */
    val hwBindingHoldSideButton get() = s("Hold the side button for 5 seconds to pair", "按住侧键 5 秒进入配对")
    val hwBindingRetrying get() = s("Network issue — retrying ownership check...", "网络异常，正在重试核对归属...")
    val hwBindingFailed get() = s("Could not verify ownership", "无法核对设备归属")
    val hwBindingPairingExpired get() = s("Pairing expired — hold the side button again", "配对已过期，请再次按住侧键 5 秒")
    val hwBindingNotOwned get() = s(
        "Device not owned — hold the side button for 5 seconds, then scan Nearby Devices below and tap Bind",
        "设备未绑定此账号。按住侧键 5 秒，然后在下方「附近设备」扫描并点「绑定」",
    )

}
