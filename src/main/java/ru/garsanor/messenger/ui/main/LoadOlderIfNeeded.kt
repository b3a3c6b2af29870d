package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun loadOlderIfNeeded(
    state: MessengerUiState,
    viewModel: MessengerViewModel,
    messageSearchOpenDelegate: MutableState<Boolean>,
    shouldLoadOlderDelegate: State<Boolean>
) {
    val activeRoomId = state.activeRoom?.id
    // Loading, exhausted history or an unresolved error blocks a new request, so repeated calls
    // don't stack loads.
    if (
        !messageSearchOpenDelegate.value &&
        shouldLoadOlderDelegate.value &&
        activeRoomId != null &&
        !state.loadingOlderMessages &&
        state.hasMoreHistory &&
        state.olderMessagesError == null
    ) {
        viewModel.loadOlderMessages(activeRoomId)
    }
}
