/*
 * Holds a session id, working directory and title together as one value.
 */
package com.belmevo.app.ui.kimi

data class ManagedAgentResume(
    val session: String,
    val cwd: String,
    val title: String
)
