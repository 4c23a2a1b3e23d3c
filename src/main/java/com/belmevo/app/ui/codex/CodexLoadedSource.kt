/*
 * Says whether loaded results came from the list or a search.
 */
package com.belmevo.app.ui.codex

enum class CodexLoadedSource { List, Search }
