/*
 * Immutable value identifying a message by event id, with its sender and body text.
 */
package ru.garsanor.messenger.data

data class ChatReplyTarget(
    val eventId: String,
    val sender: String,
    val body: String
)
