/*
 * Private suspend helper that hands back its Boolean argument as is.
 */
package ru.garsanor.messenger.ui.main

private suspend fun openIncomingCallRoomWhenReadyValue(value: Boolean): Boolean =
    value
