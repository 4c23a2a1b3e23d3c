/*
 * Six plain constants for an accessory agent's state, carrying no data.
 */
package com.belmevo.app.accessory

enum class AccessoryAgentState { IDLE, THINKING, WORKING, COMPLETE, NEEDS_INPUT, ERROR }
