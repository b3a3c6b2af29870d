/*
 * Attachment metadata kept with its source JSON; size and duration may be absent.
 */
package ru.garsanor.messenger.data

data class ChatAttachment(
    val sourceJson: String,
    val fileName: String,
    val mimeType: String,
    val kind: String,
    val sizeBytes: Long? = null,
    val durationMillis: Long? = null,
    val voice: Boolean = false,
)
