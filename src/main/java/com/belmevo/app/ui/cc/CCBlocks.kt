package com.belmevo.app.ui.cc

// Committed block ids get the absolute transcript index appended to the stable id.
fun ccCommittedBlockId(stableId: String, absoluteIndex: Int): String = "$stableId@$absoluteIndex"
