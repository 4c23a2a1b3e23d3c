package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI

// Sessions under one folder, split into alive and dead ones.
data class GrokSessionFolderGroup(
    val project: String,
    val alive: List<QuanemexCloudAPI.GrokSession>,
    val dead: List<QuanemexCloudAPI.GrokSession>,
)
