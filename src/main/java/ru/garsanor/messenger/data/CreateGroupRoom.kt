/*
 * Checks the group name and invitee list before touching the client, so bad input fails without a
 * network call. It then creates an encrypted private room, not marked direct, that invites those
 * users, tries to enable calls on it, and returns the room id with that outcome.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility

internal suspend fun MatrixRepository.createGroupRoom(
    name: String,
    userIds: List<String>,
): CreatedGroupRoom {
    val trimmedName = name.trim()
    require(trimmedName.isNotEmpty()) { "Укажи название группы" }
    require(trimmedName.length <= 80) { "Название группы должно быть короче 80 символов" }

    // Trimming happens before distinct, so "@a:b" and " @a:b" collapse into one entry. The size
    // check runs after that, so a list holding the same user twice fails.
    val invitedUserIds = userIds
        .map(String::trim)
        .distinct()
    require(invitedUserIds.size >= 2) { "Выбери как минимум двух участников группы" }
    require(invitedUserIds.all { it.startsWith("@") && it.contains(":") }) {
        "В списке участников есть некорректный Matrix ID"
    }

    val activeClient = requireClient()
    val createdRoomId = activeClient.createRoom(
        CreateRoomParameters(
            name = trimmedName,
            isEncrypted = true,
            isDirect = false,
            visibility = RoomVisibility.Private,
            preset = RoomPreset.PRIVATE_CHAT,
            invite = invitedUserIds,
        )
    )
    // Calls may not get enabled, but the room is still returned so the caller can report it.
    val callsEnabled = tryEnableNewPrivateRoomCalls(activeClient, createdRoomId)
    return CreatedGroupRoom(
        roomId = createdRoomId,
        callsEnabled = callsEnabled,
    )
}
