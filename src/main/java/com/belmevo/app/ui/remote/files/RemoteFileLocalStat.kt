package com.belmevo.app.ui.remote.files

internal data class RemoteFileLocalStat(
    val size: Long,
    val modifiedMs: Long,
)
