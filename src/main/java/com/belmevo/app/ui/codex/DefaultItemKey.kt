/*
 * Supplies a fallback item-key function that returns null for every item.
 */
package com.belmevo.app.ui.codex

private val DefaultItemKey: (Any?) -> Any? = { _ -> null }
