package ru.garsanor.messenger.ui.main

/**
 * Returns null for every item, so items carry no stable key.
 */
internal val NewChatItemsDefaultKey: (Any?) -> Nothing? = { null }
