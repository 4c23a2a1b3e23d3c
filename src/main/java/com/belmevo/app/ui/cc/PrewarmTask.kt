package com.belmevo.app.ui.cc

// The body does no work.
internal class PrewarmTask {
    fun run() { }
}
