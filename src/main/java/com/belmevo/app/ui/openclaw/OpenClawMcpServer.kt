/*
 * Holds a named server definition: the command to run and its argument list.
 */
package com.belmevo.app.ui.openclaw

data class OpenClawMcpServer(
    val name: String,
    val command: String,
    val args: List<String>,
)
