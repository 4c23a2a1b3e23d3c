package com.belmevo.app.ui.cursor

/**
 * 已发布行使用的稳定键选择器：取 [CursorPaperItem.id]。
 */
private object PublishedRowIdGetter : (CursorPaperItem) -> String by CursorPaperItem::id
