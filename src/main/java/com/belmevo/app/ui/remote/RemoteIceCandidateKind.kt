package com.belmevo.app.ui.remote

object RemoteIceCandidateKind {
    fun of(candidate: String): String {
        val fields = candidate.removePrefix("candidate:").split(*charArrayOf())
        val transport = fields.getOrNull(2)?.lowercase() ?: "?"
        val address = fields.getOrNull(4).orEmpty()
        // Host addresses hidden behind .local names get no family; the real address
        // is never inferred here.
        val family = when {
            address.endsWith(".local") -> ""
            address.contains(':') -> "ipv6"
            address.isNotEmpty() -> "ipv4"
            else -> "?"
        }
        val typeIndex = fields.indexOf("")
        val type = if (typeIndex >= 0) fields.getOrNull(typeIndex + 1) ?: "?" else "?"
        return "type=$type transport=$transport family=$family"
    }
}
