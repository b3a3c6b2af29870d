/*
 * Per-room call state; the no-argument default is inactive, not direct, with no participants.
 */
package ru.garsanor.messenger.data

data class ChatRoomCall(
    val active: Boolean = false,
    val direct: Boolean = false,
    val participants: List<String> = emptyList()
)
