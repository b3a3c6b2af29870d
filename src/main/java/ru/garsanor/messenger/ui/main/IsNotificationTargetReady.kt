/*
 * A target counts as ready when the owner is not the current user, or when a room with the
 * target's room id is listed.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.notifications.MessageNotificationTarget

internal fun MessengerUiState.isNotificationTargetReady(
    owner: String,
    target: MessageNotificationTarget,
): Boolean =
    if (userId == owner) {
        rooms.any { room -> room.id == target.roomId }
    } else {
        true
    }
