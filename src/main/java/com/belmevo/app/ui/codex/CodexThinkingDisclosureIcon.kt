/*
 * Lists the icon choices for a thinking disclosure.
 */
package com.belmevo.app.ui.codex

enum class CodexThinkingDisclosureIcon { PlusCircle, ChevronUp }
