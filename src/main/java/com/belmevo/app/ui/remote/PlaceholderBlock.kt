package com.belmevo.app.ui.remote

// No-op suspend block that completes with null.
private val placeholderBlock: suspend () -> Any? = { null }
