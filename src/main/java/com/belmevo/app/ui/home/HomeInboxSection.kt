/*
 * Pairs a section title with the session cards listed under it.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.CCSession

data class HomeInboxSection(val title: String, val sessions: List<CCSession>)
