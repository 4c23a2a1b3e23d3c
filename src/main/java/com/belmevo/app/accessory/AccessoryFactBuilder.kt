/*
 * Builds the grouped, localized rows that describe one accessory: identity, capabilities, agent
 * status, system, vendor facts and actions. sections() takes a record, optional agent status
 * snapshots and a language flag, and routes every row through value, optional or action. All free
 * text passes through boundedOptional or bounded, which trim and cap it by UTF-8 byte length. The
 * object keeps no state, so calls need no particular order.
 */
package com.belmevo.app.accessory

object AccessoryFactBuilder {
    /**
     * Same ids and order as the six sections returned by sections(); keep both in step when a
     * section is added or moved.
     */
    val sectionOrder = listOf("identity", "capabilities", "agents", "system", "vendor", "actions")

    /**
     * Takes the first of the four names that is non-blank after trimming, capped at 64 bytes. For
     * example, customName "  ", displayName null and model "X1" give "X1". If all four are null or
     * blank, the fixed fallback is used.
     */
    fun displayName(record: AccessoryRecord): String =
        listOf(record.customName, record.displayName, record.model, record.advertisedName)
            .firstNotNullOfOrNull { boundedOptional(it, 64) }
            ?: "Quanemex Device"

    /**
     * Every section is returned even when it has no rows, so capabilities, agents or vendor can
     * come back empty. The agents title, the agent source labels and "Device ID" are English
     * whatever the language flag.
     */
    fun sections(
        record: AccessoryRecord,
        statuses: List<AccessoryStatusSnapshot> = emptyList(),
        chinese: Boolean,
    ): List<AccessoryFactSection> {
        fun label(english: String, chineseText: String) = if (chinese) chineseText else english

        // listOfNotNull drops optional rows whose text is null or blank and keeps the rest in this
        // order. Name and model rows are always present.
        val identity = listOfNotNull(
            value("identity.name", label("Name", "名称"), displayName(record)),
            optional("identity.number", label("Number", "编号"), record.userNumber, 32),
            optional("identity.note", label("Note", "备注"), record.note, 256),
            optional("identity.manufacturer", label("Manufacturer", "厂商"), record.manufacturer, 64),
            value("identity.model", label("Model", "型号"), bounded(record.model, 64)),
            optional("identity.device_id", "Device ID", record.deviceId, 36),
            optional("identity.serial_number", label("Serial number", "序列号"), record.serialNumber, 64)
        )

        val capabilities = buildList {
            // Only null counts are skipped; a count of zero still shows as "0".
            fun appendCount(id: String, english: String, chineseText: String, count: Int?) {
                if (count != null) add(value(id, label(english, chineseText), count.toString()))
            }
            appendCount("capabilities.buttons", "Buttons", "按键", record.capabilities.buttonCount)
            appendCount(
                "capabilities.approval_buttons",
                "Approval buttons",
                "审批键",
                record.capabilities.approvalButtonCount
            )
            appendCount(
                "capabilities.custom_buttons",
                "Custom buttons",
                "自定义键",
                record.capabilities.customButtonCount
            )
            appendCount("capabilities.rotaries", "Rotaries", "旋钮", record.capabilities.rotaryCount)
            appendCount("capabilities.rotary_press", "Rotary press", "可按旋钮", record.capabilities.rotaryPressCount)
            // The display row needs all three parts. For example, "oled", 128 and 64 give "oled ·
            // 128×64"; a blank type or a missing dimension drops the row.
            val displayType = boundedOptional(record.capabilities.displayType, 32)
            val width = record.capabilities.displayWidth
            val height = record.capabilities.displayHeight
            if (displayType != null && width != null && height != null) {
                add(value("capabilities.display", label("Display", "显示屏"), "$displayType · $width×$height"))
            }
            // At most eight haptic entries are shown, each capped at 32 bytes.
            if (record.capabilities.haptics.isNotEmpty()) {
                add(
                    value(
                        "capabilities.haptics",
                        label("Haptics", "触觉反馈"),
                        record.capabilities.haptics.take(8).joinToString(", ") { bounded(it, 32) }
                    )
                )
            }
            // The battery row appears only when the service flag is set. The level is clamped, so
            // 130 becomes "100%" and -5 becomes "0%". A null level gives the no-reading text
            // instead.
            if (record.capabilities.batteryService) {
                add(
                    value(
                        "capabilities.battery",
                        label("Battery", "电量"),
                        record.batteryLevel?.coerceIn(0, 100)?.let { "$it%" }
                            ?: label("Supported, no reading", "支持，暂无读数")
                    )
                )
            }
        }

        // Sorted oldest first so the newest snapshot per source wins.
        val statusBySource = statuses.sortedBy { it.updatedAtMillis }.associateBy { it.source }
        // Rows follow the enum's declaration order, not the snapshot order. Sources without a
        // snapshot produce no row.
        val agents = AccessoryAgentSource.entries.mapNotNull { source ->
            val status = statusBySource[source] ?: return@mapNotNull null
            // Any source other than CLAUDE_CODE is labelled "Codex".
            val sourceLabel = if (source == AccessoryAgentSource.CLAUDE_CODE) "Claude Code" else "Codex"
            // A non-blank shared label is appended after a separator, so WORKING with label
            // "build" gives "Working · build". Otherwise nothing is appended.
            val task = boundedOptional(status.sharedLabel, 64)?.let { " · $it" }.orEmpty()
            value(
                "agents.${source.name.lowercase()}",
                sourceLabel,
                statusText(status.state, chinese) + task
            )
        }

        val system = buildList {
            // These three rows always appear. Firmware and spec are capped but not trimmed, so
            // blank versions still produce rows.
            add(value("system.connection", label("Connection", "连接"), connectionText(record.connectionState, chinese)))
            add(value("system.firmware", label("Firmware", "固件"), bounded(record.firmwareVersion, 64)))
            add(value("system.spec", label("Device spec", "设备规范"), bounded(record.specVersion, 64)))
            if (record.wireVersions.isNotEmpty()) {
                // Only the first four wire versions are joined, and they are not byte-capped.
                add(value("system.wire", label("Wire", "线协议"), record.wireVersions.take(4).joinToString(", ")))
            }
            if (record.profiles.isNotEmpty()) {
                add(
                    value(
                        "system.profiles",
                        label("Profiles", "能力协议"),
                        record.profiles.take(16).joinToString(", ") { bounded(it, 32) }
                    )
                )
            }
            // The signal row is added only when rssi is known.
            record.rssi?.let { add(value("system.signal", label("Signal", "信号"), "$it dBm")) }
        }

        // Only the first 16 vendor facts are shown. Ids come from filtered keys, so different raw
        // keys can map to the same id; two keys with no allowed characters both become
        // "vendor.fact".
        val vendor = record.vendorFacts.take(16).map { fact ->
            value(
                "vendor.${safeVendorKey(fact.key)}",
                bounded(fact.label, 64),
                bounded(fact.value, 128)
            )
        }

        // The four actions are always present; revoke and remove are marked destructive.
        val actions = listOf(
            action("actions.select", label("Use this accessory", "设为当前设备"), AccessoryFactAction.SELECT),
            action(
                "actions.edit",
                label("Edit name, number & note", "编辑名称、编号和备注"),
                AccessoryFactAction.EDIT
            ),
            action(
                "actions.revoke_local",
                label("Revoke on this phone", "撤销本机授权"),
                AccessoryFactAction.REVOKE_LOCAL,
                destructive = true
            ),
            action(
                "actions.remove_account",
                label("Remove account metadata", "从账号移除显示信息"),
                AccessoryFactAction.REMOVE_ACCOUNT,
                destructive = true
            )
        )

        return listOf(
            AccessoryFactSection("identity", label("Identity", "设备信息"), identity),
            AccessoryFactSection("capabilities", label("Capabilities", "硬件能力"), capabilities),
            AccessoryFactSection("agents", "Agents", agents),
            AccessoryFactSection("system", label("System", "系统"), system),
            AccessoryFactSection("vendor", label("Vendor", "厂商扩展"), vendor),
            AccessoryFactSection("actions", label("Actions", "操作"), actions)
        )
    }

    private fun value(id: String, label: String, value: String) =
        AccessoryFactRow(id, label, value, AccessoryFactKind.VALUE)

    /**
     * Returns null for null or blank text so that listOfNotNull can drop the row.
     */
    private fun optional(id: String, label: String, raw: String?, maximumBytes: Int) =
        boundedOptional(raw, maximumBytes)?.let { value(id, label, it) }

    /**
     * Action rows carry no value; the destructive flag picks DESTRUCTIVE over ACTION.
     */
    private fun action(
        id: String,
        label: String,
        action: AccessoryFactAction,
        destructive: Boolean = false
    ) = AccessoryFactRow(
        id = id,
        label = label,
        value = null,
        kind = if (destructive) AccessoryFactKind.DESTRUCTIVE else AccessoryFactKind.ACTION,
        action = action
    )

    /**
     * Trimming happens before the byte check, so surrounding whitespace never uses up the limit.
     */
    fun boundedOptional(raw: String?, maximumBytes: Int): String? =
        raw?.trim()?.takeIf(String::isNotEmpty)?.let { bounded(it, maximumBytes) }

    // Truncates to the longest prefix whose UTF-8 encoding fits in maximumBytes.
    fun bounded(raw: String, maximumBytes: Int): String {
        // Text that already fits is returned unchanged.
        if (raw.encodeToByteArray().size <= maximumBytes) return raw
        val output = StringBuilder()
        for (character in raw) {
            // The whole prefix is re-encoded for each char, so the work grows with the square of
            // the length. For example, with limit 4 and "ab中", "ab" is 2 bytes and "ab中" is 5, so
            // the result is "ab". The loop stops at the first char that does not fit.
            val candidate = output.toString() + character
            if (candidate.encodeToByteArray().size > maximumBytes) break
            output.append(character)
        }
        // A high surrogate whose low half did not fit is not kept on its own.
        if (output.isNotEmpty() && output.last().isHighSurrogate()) output.setLength(output.length - 1)
        return output.toString()
    }

    /**
     * Keeps letters, digits, '.', '_' and '-' and caps the result at 32 chars, not bytes. For
     * example, "temp °C" becomes "tempC".
     */
    private fun safeVendorKey(raw: String): String =
        raw.filter { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
            .take(32)
            .ifEmpty { "fact" }

    /**
     * Exhaustive when without else, so a new agent state fails to compile until it is mapped here.
     */
    private fun statusText(status: AccessoryAgentState, chinese: Boolean): String = when (status) {
        AccessoryAgentState.IDLE -> if (chinese) "空闲" else "Idle"
        AccessoryAgentState.THINKING -> if (chinese) "思考中" else "Thinking"
        AccessoryAgentState.WORKING -> if (chinese) "工作中" else "Working"
        AccessoryAgentState.COMPLETE -> if (chinese) "已完成" else "Complete"
        AccessoryAgentState.NEEDS_INPUT -> if (chinese) "等待输入" else "Needs input"
        AccessoryAgentState.ERROR -> if (chinese) "错误" else "Error"
    }

    /**
     * Exhaustive in the same way: a new connection state must be given text here.
     */
    private fun connectionText(state: AccessoryConnectionState, chinese: Boolean): String = when (state) {
        AccessoryConnectionState.REMEMBERED -> if (chinese) "已记住" else "Remembered"
        AccessoryConnectionState.CONNECTING -> if (chinese) "连接中" else "Connecting"
        AccessoryConnectionState.CONNECTED -> if (chinese) "已连接" else "Connected"
        AccessoryConnectionState.UNAVAILABLE -> if (chinese) "不可用" else "Unavailable"
    }
}
