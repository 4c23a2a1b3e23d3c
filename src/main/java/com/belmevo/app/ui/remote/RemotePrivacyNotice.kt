/*
 * Pairs a privacy notice kind with a numeric id; equality compares both.
 */
package com.belmevo.app.ui.remote

data class RemotePrivacyNotice(
    val id: Long,
    val kind: RemotePrivacyNoticeKind,
)
