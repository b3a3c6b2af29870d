/*
 * Waits on the view model's state for a call room to become usable.
 */
package ru.garsanor.messenger.ui.main

import kotlinx.coroutines.flow.first

/**
 * Resolves once roomId appears without an invite, or the account, active room or call session
 * changes.
 */
internal suspend fun awaitCallRoomReady(
    model: MessengerViewModel,
    accountId: String,
    previousRoomId: String,
    roomId: String,
): MessengerUiState =
    model.state.first { state ->
        state.userId != accountId ||
            state.callSession != null ||
            state.activeRoom?.id != previousRoomId ||
            state.rooms.any { room -> room.id == roomId && !room.invited }
    }
