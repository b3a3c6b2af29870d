/*
 * After a call session closes, reopens the invite's room once it shows up as joined rather than
 * invited. This happens only if the same account is still current, no other call session exists,
 * and the active room is still previousRoomId. It gives up after 15 seconds.
 */
package ru.garsanor.messenger.ui.main

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsanor.messenger.data.MatrixCallWidgetSession

internal suspend fun MessengerViewModel.openIncomingCallRoomWhenReady(
    session: MatrixCallWidgetSession,
    accountId: String,
    previousRoomId: String?,
    roomId: String
) {
    // Ждём закрытия сессии звонка.
    session.closed.first { it }

    // Resumes once the account changes or this session is no longer the state's call session.
    val current = state.first {
        it.userId != accountId ||
            it.callSession == null ||
            it.callSession !== session
    }
    // Stops if the account changed or a different call session took over.
    if (current.userId != accountId || current.callSession != null) return

    // The predicate also ends early on an account or session change, which the check below
    // rejects; null after 15 s means the room never appeared.
    val ready = withTimeoutOrNull(15_000L) {
        state.first { snapshot ->
            snapshot.userId != accountId ||
                snapshot.callSession != null ||
                (
                    snapshot.activeRoom?.id == previousRoomId &&
                        snapshot.rooms.any { it.id == roomId && !it.invited }
                )
        }
    } ?: return

    if (ready.userId == accountId &&
        ready.callSession == null &&
        ready.activeRoom?.id == previousRoomId
    ) {
        val room = ready.rooms
            .firstOrNull { it.id == roomId && !it.invited }
            ?: return
        // Read again from mutableState, so an already open room is not closed and reopened.
        if (mutableState.value.activeRoom?.id != room.id) {
            closeRoom()
            openRoom(room)
        }
    }
}
