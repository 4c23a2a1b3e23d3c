package com.belmevo.app.ui.skills

import kotlin.comparisons.compareValues

/** Orders map entries by their string key. */
class SkillEntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * Natural String order, case-sensitive: "B" sorts before "a".
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int = compareValues(a.key, b.key)
}
