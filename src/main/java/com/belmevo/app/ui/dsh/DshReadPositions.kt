package com.belmevo.app.ui.dsh

class DshReadPositions(private val maxEntries: Int = 64) {
    init { require(maxEntries > 0) }
    // Access-ordered, so the first key is the least recently used entry.
    private val values = LinkedHashMap<DshPaperScope, DshReadPosition>(16, 0.75f, true)

    fun load(scope: DshPaperScope): DshReadPosition? = values[scope]

    fun save(scope: DshPaperScope, value: DshReadPosition) {
        values[scope] = value
        // Because load also counts as access, eviction drops the least recently read or saved
        // scope.
        while (values.size > maxEntries) values.remove(values.keys.first())
    }

    fun clear() = values.clear()
}
