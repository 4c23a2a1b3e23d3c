/*
 * Describes a local entry through cached metadata, a fresh stat, a byte stream, a child listing
 * and optional staging for transfer.
 */
package com.belmevo.app.ui.remote.files

import java.io.InputStream

interface RemoteFileLocalSource {
    val name: String
    val isDirectory: Boolean
    val size: Long
    val modifiedMs: Long
    val displayPath: String
    fun stat(): RemoteFileLocalStat
    fun open(): InputStream
    fun stage(): RemoteFileTransferSource?
    fun children(): List<RemoteFileLocalSource>
}
