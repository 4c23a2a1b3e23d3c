package com.belmevo.app.ui.remote.terminal

import com.google.gson.JsonObject
import com.belmevo.app.util.L10n

/**
 * With duplicate keys the last pair wins, since addProperty replaces an existing member.
 */
internal fun objectOf(vararg pairs: Pair<String, String>): JsonObject =
    JsonObject().also { result -> pairs.forEach { (key, value) -> result.addProperty(key, value) } }

/**
 * Any non-Chinese locale falls back to the English text.
 */
internal fun terminalCopy(en: String, zh: String): String = if (L10n.isZh()) zh else en
