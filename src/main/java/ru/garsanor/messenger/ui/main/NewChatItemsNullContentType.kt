package ru.garsanor.messenger.ui.main

/**
 * Returns null for every item, so all items share one (null) content type.
 */
internal val NewChatItemsNullContentType: (Any?) -> Nothing? = { null }
