/*
 * Describes one connectable app, and picks its Chinese or default text based on a zh flag.
 */
package com.belmevo.app.ui.connectedapps

data class ConnectedAppDefinition(
    val id: String,
    val name: String,
    val category: String,
    val description: String,
    val descriptionZh: String,
    val url: String,
    val source: String,
    val color: String,
    val auth: String,
    val redirect: String? = null,
    val featured: Boolean = false,
    val tokenHint: String? = null,
    val tokenHintZh: String? = null,
) {
    /**
     * Only a redirect of exactly "loopback" sets this; a null redirect gives false.
     */
    val requiresComputer: Boolean get() = redirect == "loopback"

    fun summary(zh: Boolean) = if (zh) descriptionZh else description

    /**
     * A null hint in the chosen language becomes empty, with no fallback to the other language.
     */
    fun hint(zh: Boolean) = if (zh) tokenHintZh.orEmpty() else tokenHint.orEmpty()
}
