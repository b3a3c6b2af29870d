/*
 * Pairs an owner string with whether that owner is currently resumed.
 */
package ru.garsanor.messenger.ui.main

internal data class IncomingCallActivityPresence(
    val owner: String,
    val resumed: Boolean,
)
