package com.belmevo.app.ui.skills

/** Default LazyColumn item key function: items get no explicit key. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * A single shared instance, so every list can reuse it.
     */
    override fun invoke(p1: Any?) = null
}
