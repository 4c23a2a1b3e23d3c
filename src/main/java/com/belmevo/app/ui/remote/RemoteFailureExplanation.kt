package com.belmevo.app.ui.remote

/**
 * Why a host turned a connection away for occupancy, as observed right after the failure: who
 * holds it. It is shown only until [expiresAt] (epoch ms).
 */
data class RemoteFailureExplanation(
    val holder: Holder,
    val hostName: String?,
    val expiresAt: Long,
) {
    enum class Holder { ThisDevice, OtherDevice, Agent, Forbidden }

    companion object {
        private const val LIFETIME_MILLIS = 60_000L

        fun isOccupancy(reason: String?): Boolean =
            reason == "remote_session_limit" || reason == RemoteOccupancyPolicy.AGENT_REASON

        /**
         * A host whose screen is held by no controlling device is taken to be driven by an Agent.
         */
        fun observed(host: RemoteHost?, now: Long, deviceId: String): RemoteFailureExplanation {
            val controller = host?.activeControllerDeviceId
            val holder = when {
                controller.isNullOrEmpty() -> Holder.Agent
                controller == deviceId -> Holder.ThisDevice
                else -> Holder.OtherDevice
            }
            return RemoteFailureExplanation(holder, host?.displayName, now + LIFETIME_MILLIS)
        }

        fun forbidden(now: Long) = RemoteFailureExplanation(Holder.Forbidden, null, now + LIFETIME_MILLIS)

        fun message(explanation: RemoteFailureExplanation?, zh: Boolean): String {
            val host = explanation?.hostName?.takeIf { it.isNotEmpty() } ?: if (zh) "这台电脑" else "This computer"
            return when (explanation?.holder) {
                Holder.Agent -> RemoteOccupancyPolicy.agentMessage(explanation.hostName, zh)
                Holder.ThisDevice -> if (zh) "$host 已在这台手机的另一个会话中连接。请先结束那个会话。" else "$host is already connected from another session on this phone. End that session first."
                Holder.OtherDevice -> if (zh) "$host 正在被另一台设备远程控制。对方结束后才能连接。" else "$host is being controlled from another device. Connect once that session ends."
                Holder.Forbidden -> if (zh) "远程访问授权已失效。请确认两端登录与授权后重新连接。" else "Remote access is no longer authorized. Check sign-in and authorization on both devices before reconnecting."
                null -> if (zh) "这台电脑正被其他会话占用，请稍后重试。" else "This computer is busy with another session. Try again shortly."
            }
        }
    }
}
