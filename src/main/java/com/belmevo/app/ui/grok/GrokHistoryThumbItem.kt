/*
 * One thumbnail to render; source points back to its CCMedia and stays null for plain URL items.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia

data class GrokHistoryThumbItem(
    val key: String,
    val ref: String,
    val url: String?,
    val thumbUrl: String?,
    val serverState: String?,
    val retryable: Boolean,
    val reason: String?,
    val encrypted: Boolean = false,
    val source: CCMedia? = null,
)
