/*
 * Immutable value for one reaction: its key, total count and own-reaction flag.
 */
package ru.garsanor.messenger.data

data class ChatReaction(
    val key: String,
    val count: Int,
    val reactedByMe: Boolean
)
