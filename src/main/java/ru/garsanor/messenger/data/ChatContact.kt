/*
 * Pairs a user ID with the name shown for that user.
 */
package ru.garsanor.messenger.data

data class ChatContact(
    val userId: String,
    val displayName: String,
)
