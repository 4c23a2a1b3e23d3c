/*
 * The three states of the model catalog, as chosen by CursorModelCatalogPolicy.phase.
 */
package com.belmevo.app.ui.cursor

enum class CursorModelCatalogPhase { LOADING, EMPTY, READY }
