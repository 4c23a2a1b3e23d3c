/*
 * Payload of a text content part; kind holds its tag.
 */
package com.belmevo.app.data.remote.generated

data class MessageContentText(
    val kind: String,
    val text: String
)
