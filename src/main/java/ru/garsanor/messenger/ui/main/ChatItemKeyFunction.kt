/*
 * Wraps a per-item key lambda as a lookup by index over the captured list.
 */
package ru.garsanor.messenger.ui.main

internal class ChatItemKeyFunction(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
