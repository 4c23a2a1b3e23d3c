package com.belmevo.app.data.model

// ─── 实例信息 ───

data class InstanceInfo(
    val instanceId: String,
    val instanceType: String,
    val status: String,
    val subdomain: String?,
    val wsUrl: String?,
    val createdAt: String?
)
