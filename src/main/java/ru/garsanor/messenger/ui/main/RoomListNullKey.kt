package ru.garsanor.messenger.ui.main

/**
 * Supplies no key for any item, whatever the input.
 */
object RoomListNullKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
