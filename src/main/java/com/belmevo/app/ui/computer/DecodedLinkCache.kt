package com.belmevo.app.ui.computer

/** Access-ordered cache of decoded links, bounded at 256 entries. */
private class DecodedLinkCache :
    LinkedHashMap<String, ComputerLinkPayload?>(64, 0.75f, true) {
    /**
     * Null payloads are stored too and count toward the 256 limit.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, ComputerLinkPayload?>?,
    ) = size > 256
}
