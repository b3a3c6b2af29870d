/*
 * Pairs a message preview text with its timestamp in milliseconds.
 */
package ru.garsanor.messenger.data

data class ChatRoomLatestMessage(
    val preview: String,
    val timestampMillis: Long
)
