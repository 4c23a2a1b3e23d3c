package com.belmevo.app.ui.cc

// The body does no work.
private class PrewarmTask {
    fun run() { }
}
