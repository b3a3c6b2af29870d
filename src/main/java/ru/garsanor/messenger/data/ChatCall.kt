/*
 * Call details carried by a chat message; video may be true, false or null.
 */
package ru.garsanor.messenger.data

data class ChatCall(
    val video: Boolean?,
)
