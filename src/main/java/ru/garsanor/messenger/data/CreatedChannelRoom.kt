/*
 * Pairs a created room's id with a flag for local availability.
 */
package ru.garsanor.messenger.data

data class CreatedChannelRoom(
    val roomId: String,
    val locallyAvailable: Boolean,
)
