/*
 * Turns a per-item content-type lambda into a lookup by index over the captured list.
 */
package ru.garsanor.messenger.ui.main

internal class ChatItemContentTypeFunction(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws, as List.get does.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
