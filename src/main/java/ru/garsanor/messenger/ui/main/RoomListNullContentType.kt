package ru.garsanor.messenger.ui.main

/**
 * Supplies no content type for any item, whatever the input.
 */
object RoomListNullContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
