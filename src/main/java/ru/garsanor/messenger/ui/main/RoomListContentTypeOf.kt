/*
 * Gives the lazy list content type for an index by applying the function to the room at that
 * index.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatRoom

class RoomListContentTypeOf(
    private val contentType: Function1<ChatRoom, Any?>,
    private val items: List<ChatRoom>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
