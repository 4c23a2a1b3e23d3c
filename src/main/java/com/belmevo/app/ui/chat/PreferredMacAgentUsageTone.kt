/*
 * Usage ring severity levels: ringTone maps 75% used to WARNING, 90% or more to CRITICAL.
 */
package com.belmevo.app.ui.chat

enum class PreferredMacAgentUsageTone { HEALTHY, WARNING, CRITICAL }
