/*
 * Holds an entry's size in bytes and its modification time.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileLocalStat(
    val size: Long,
    val modifiedMs: Long,
)
