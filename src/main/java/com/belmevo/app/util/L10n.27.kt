package com.belmevo.app.util

object L10n {

    // Localized labels and messages for the work device picker, including Bridge status text.
    object WorkDevice {
        /**
         * Each label is a getter, so isZh() is checked on every read and a language change shows
         * up without recreating this object.
         */
        val choose: String get() = if (isZh()) "选择工作设备" else "Choose work device"
        val chooseBridge: String get() = if (isZh()) "选择 Bridge" else "Choose Bridge"
        val required: String get() = if (isZh()) "先选择工作设备，再查看它的 Bridge 和会话" else "Choose a work device to see its Bridge and conversations"
        val loading: String get() = if (isZh()) "正在读取工作设备…" else "Loading work devices…"
        val unavailable: String get() = if (isZh()) "暂时无法读取工作设备" else "Work devices are temporarily unavailable"
        val signIn: String get() = if (isZh()) "请先登录账号" else "Sign in to choose a work device"
        val empty: String get() = if (isZh()) "还没有连接这类 Agent Bridge" else "No matching Agent Bridge is connected"
        val setup: String get() = if (isZh())
            "请先在 Mac 上登录并启动对应的 Bridge。"
        else
            "Sign in and start the matching Bridge on a Mac first."
        val back: String get() = if (isZh()) "返回工作设备" else "Back to work devices"

        fun noBridge(engine: String): String =
            if (isZh()) "这台设备没有连接 $engine Bridge" else "No $engine Bridge is connected on this device"

        /**
         * English adds "s" for every count except 1, so 0 gives "0 Bridges" and 2 gives "2
         * Bridges"; Chinese has no plural form.
         */
        fun count(count: Int): String =
            if (isZh()) "$count 个 Bridge" else "$count Bridge${if (count == 1) "" else "s"}"

        /**
         * Any state other than "online" or "reconnecting", including an empty or unknown value, is
         * shown as Offline.
         */
        fun presence(state: String): String = when (state) {
            "online" -> if (isZh()) "在线" else "Online"
            "reconnecting" -> if (isZh()) "正在重连" else "Reconnecting"
            else -> if (isZh()) "离线" else "Offline"
        }
    }
}
