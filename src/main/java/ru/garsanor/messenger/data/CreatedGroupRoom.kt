/*
 * Pairs a created room's id with a flag for enabled calls.
 */
package ru.garsanor.messenger.data

data class CreatedGroupRoom(
    val roomId: String,
    val callsEnabled: Boolean,
)
