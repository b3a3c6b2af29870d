/*
 * Reports a call as released when the user changes or the state no longer holds this exact session
 * object.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.MatrixCallWidgetSession

private suspend fun isCallReleased(
    state: MessengerUiState,
    accountId: String,
    session: MatrixCallWidgetSession,
): Boolean = state.userId != accountId || state.callSession !== session
