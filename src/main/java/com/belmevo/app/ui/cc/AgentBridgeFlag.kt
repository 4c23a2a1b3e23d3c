package com.belmevo.app.ui.cc

import com.belmevo.app.ui.components.AgentBridgeChainPolicy

// 本文件纯函数判定，无 Android 依赖。

/// 折叠 pill 在线：委托 AgentBridgeChainPolicy，HOP2 布尔值映射为 ONLINE / OFFLINE。
fun ccPillOnline(hop1Online: Boolean, hop2Online: Boolean): Boolean =
    AgentBridgeChainPolicy.pill(hop1Online, if (hop2Online) AgentBridgeChainPolicy.Hop2.ONLINE else AgentBridgeChainPolicy.Hop2.OFFLINE)

/// agentBridge 在线：探测在线或会话存活任一成立即可。
fun agentBridgeIsOnline(probeOnline: Boolean, sessionLive: Boolean): Boolean = probeOnline || sessionLive

/// CC 历史 HTTP 请求成功即证明通道存活。
fun ccHistoryProvesChannel(httpOk: Boolean): Boolean = httpOk
