/*
 * Bundles what a resend needs: session key, mode, optional send context and attachments.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.websocket.MediaAttachmentRef
import org.json.JSONObject

data class HomeMessageRetryPlan(
    val sessionKey: String,
    val mode: String,
    val extra: JSONObject?,
    val attachments: List<MediaAttachmentRef>,
)
