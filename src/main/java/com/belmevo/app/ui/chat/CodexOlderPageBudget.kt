package com.belmevo.app.ui.chat

/// Byte budget for older-page requests. After a failure in a scope, that scope
/// uses the smaller recovery budget until a request in it succeeds.
internal class CodexOlderPageBudget {
    /**
     * Only one scope is tracked. A failure in another scope replaces it and gives this scope the
     * full budget again.
     */
    private var failedScope: String? = null

    fun bytes(scope: String): Int =
        if (failedScope == scope) 24576
        else 196608

    fun succeeded(scope: String) {
        if (failedScope == scope) failedScope = null
    }

    fun failed(scope: String) {
        failedScope = scope
    }
}
