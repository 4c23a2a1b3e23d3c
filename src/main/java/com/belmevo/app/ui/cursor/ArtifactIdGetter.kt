package com.belmevo.app.ui.cursor

/** 产物列表项的键：取 [CursorArtifact.id]。 */
private object ArtifactIdGetter : (CursorArtifact) -> String by CursorArtifact::id
