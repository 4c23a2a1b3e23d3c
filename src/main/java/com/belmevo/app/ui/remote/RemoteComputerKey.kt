/*
 * One keyboard key: label, key code, shifted text, modifier bit and function flag.
 */
package com.belmevo.app.ui.remote

data class RemoteComputerKey(val label: String, val code: Int, val shifted: String? = null, val modifier: Int = 0, val function: Boolean = false)
