package com.belmevo.app.ui.home

// ★ items 默认 contentType：任何条目都返回 null
val NullItemKey: (Any?) -> Any? = { _ -> null }
