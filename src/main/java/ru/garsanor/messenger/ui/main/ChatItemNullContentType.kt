/*
 * Content-type function that ignores its item and always yields null.
 */
package ru.garsanor.messenger.ui.main

internal object ChatItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
