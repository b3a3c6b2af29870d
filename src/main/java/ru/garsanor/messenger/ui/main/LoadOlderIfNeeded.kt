/*
 * Requests older history for the active room only when the list wants more and nothing blocks the
 * load.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun loadOlderIfNeeded(
    state: MessengerUiState,
    viewModel: MessengerViewModel,
    messageSearchOpen: MutableState<Boolean>,
    shouldLoadOlder: State<Boolean>
) {
    val activeRoomId = state.activeRoom?.id
    // Skips the request while search is open, a load is running, history is exhausted or an
    // older-messages error is still set, so repeated calls start no duplicate load.
    if (
        !messageSearchOpen.value &&
        shouldLoadOlder.value &&
        activeRoomId != null &&
        !state.loadingOlderMessages &&
        state.hasMoreHistory &&
        state.olderMessagesError == null
    ) {
        viewModel.loadOlderMessages(activeRoomId)
    }
}
