/*
 * The result of a delivered download: its final saved name and local location.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileDelivery(val savedName: String, val localUri: String)
