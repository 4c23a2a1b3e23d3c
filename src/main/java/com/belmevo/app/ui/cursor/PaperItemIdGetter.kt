package com.belmevo.app.ui.cursor

/**
 * 稳定键选择器函数：取 [CursorPaperItem.id]。
 */
private object PaperItemIdGetter : (CursorPaperItem) -> String by CursorPaperItem::id
