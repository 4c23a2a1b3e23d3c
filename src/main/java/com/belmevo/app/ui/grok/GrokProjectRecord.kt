/*
 * One used project path, with its last-use time and source label.
 */
package com.belmevo.app.ui.grok

data class GrokProjectRecord(val path: String, val usedAt: Double, val source: String)
