package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility

/**
 * Returns an existing direct room with the user when there is one; otherwise creates an encrypted
 * one.
 */
internal suspend fun MatrixRepository.createDirectRoom(userId: String): String {
    val trimmedUserId = userId.trim()
    // Only a rough Matrix ID shape check: a leading "@" and some ":".
    require(trimmedUserId.startsWith("@") && trimmedUserId.contains(":")) {
        "Выбери пользователя из результатов поиска"
    }

    val activeClient = requireClient()
    // Reuses a joined or invited DM, preferring the latest cached message. Rooms with no cached
    // message rank as 0, so any room with one wins.
    // The looked-up room handles are closed once the id is read.
    val dmRooms = activeClient.getDmRooms(trimmedUserId)
    try {
        dmRooms
            .filter { dmRoom ->
                dmRoom.membership() == Membership.JOINED || dmRoom.membership() == Membership.INVITED
            }
            .maxByOrNull { dmRoom -> mutableRoomLatestMessages.value[dmRoom.id()]?.timestampMillis ?: 0L }
            ?.let { return it.id() }
    } finally {
        dmRooms.forEach { it.close() }
    }

    val createdRoomId = activeClient.createRoom(
        CreateRoomParameters(
            name = "",
            isEncrypted = true,
            isDirect = true,
            visibility = RoomVisibility.Private,
            preset = RoomPreset.TRUSTED_PRIVATE_CHAT,
            invite = listOf(trimmedUserId),
        )
    )
    // The result is ignored here; the room id is returned either way.
    tryEnableNewPrivateRoomCalls(activeClient, createdRoomId)
    return createdRoomId
}
