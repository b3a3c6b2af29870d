/*
 * Immutable room summary where every field except id and title has a default, so a room can be
 * built from partial data, with avatar allowed to be null.
 */
package ru.garsanor.messenger.data

import android.graphics.Bitmap

data class ChatRoom(
    val id: String,
    val title: String,
    val invited: Boolean = false,
    val unreadCount: Int = 0,
    val lastMessagePreview: String = "",
    val lastMessageTimestampMillis: Long = 0L,
    val call: ChatRoomCall = ChatRoomCall(),
    val direct: Boolean = false,
    val channel: Boolean = false,
    val memberCount: Int = 0,
    val canPost: Boolean = true,
    val roomTypeKnown: Boolean = true,
    val roomTypeError: Boolean = false,
    val avatar: Bitmap? = null
)
