/*
 * One timeline message as an immutable value: sender, text, timing, send state, permissions, and
 * optional reactions, reply, attachment and call.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.EventOrTransactionId

data class ChatMessage(
    val id: String,
    val sender: String,
    val body: String,
    val mine: Boolean,
    val timestampMillis: Long,
    val eventOrTransactionId: EventOrTransactionId,
    val eventId: String?,
    val edited: Boolean,
    val canEdit: Boolean,
    val canReply: Boolean,
    val sent: Boolean,
    val sendFailed: Boolean = false,
    val canRetrySend: Boolean = false,
    val readByOtherCount: Int,
    val reactions: List<ChatReaction> = emptyList(),
    val replyContext: ChatReplyTarget? = null,
    val attachment: ChatAttachment? = null,
    val senderDisplayName: String = sender.removePrefix("@").substringBefore(':'),
    val decryptionIssue: Boolean = false,
    val localEcho: Boolean = false,
    val call: ChatCall? = null,
)
