/*
 * Gives the lazy list key for an index by applying the key function to that room.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatRoom

class RoomListKeyOf(
    private val key: Function1<ChatRoom, Any>,
    private val items: List<ChatRoom>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
