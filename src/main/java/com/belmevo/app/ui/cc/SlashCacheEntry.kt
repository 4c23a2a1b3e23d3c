/*
 * Pairs a skills catalog with the millisecond time it was stored, so its age can be checked.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSkillsCatalog

internal data class SlashCacheEntry(val catalog: CCSkillsCatalog, val fetchedAtMs: Long)
