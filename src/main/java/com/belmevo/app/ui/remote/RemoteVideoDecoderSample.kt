/*
 * Counts decoder inputs, errors and outputs, each defaulting to zero.
 */
package com.belmevo.app.ui.remote

data class RemoteVideoDecoderSample(val inputs: Long = 0, val errors: Long = 0, val outputs: Long = 0)
