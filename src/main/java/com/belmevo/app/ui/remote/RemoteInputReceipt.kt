/*
 * Couples a sequence number with an epoch; two receipts are equal when both fields match.
 */
package com.belmevo.app.ui.remote

data class RemoteInputReceipt(val sequence: Long, val epoch: Long)
