/*
 * Commands that canSendCommand checks against advertised service capabilities.
 */
package com.belmevo.app.ui.computer

enum class ComputerV2Command { Steer, Interact, Events }
