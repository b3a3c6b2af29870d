/*
 * Holds the room list together with a flag recording whether the initial list has loaded.
 */
package ru.garsanor.messenger.data

data class ChatRoomSnapshot(
    val rooms: List<ChatRoom>,
    val initialListLoaded: Boolean
)
