/*
 * Pairs an approval id with its status string.
 */
package com.belmevo.app.ui.remote

data class RemoteApproval(val id: String, val status: String)
