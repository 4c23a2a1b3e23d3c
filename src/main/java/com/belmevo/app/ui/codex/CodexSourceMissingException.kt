/*
 * An exception with the fixed message codex_source_missing that takes no cause or other arguments.
 */
package com.belmevo.app.ui.codex

class CodexSourceMissingException : Exception("codex_source_missing")
