/*
 * Holds the user ids typing in one room; the default list is empty.
 */
package ru.garsanor.messenger.data

data class ChatTypingState(
    val roomId: String,
    val userIds: List<String> = emptyList()
)
