package com.belmevo.app.data.model

// Slash command list entry
data class CCCommand(val name: String, val description: String?, val scope: String?)
