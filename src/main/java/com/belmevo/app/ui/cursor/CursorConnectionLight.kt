package com.belmevo.app.ui.cursor

/** Connection status light: green/amber/red. */
enum class CursorConnectionLight { GREEN, AMBER, RED }
