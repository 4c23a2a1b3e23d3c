/*
 * Payload of a file_ref content part; kind holds its tag.
 */
package com.belmevo.app.data.remote.generated

data class MessageContentFileRef(
    val fileId: String,
    val kind: String,
    val mediaType: String,
    val name: String
)
