/*
 * Waits for a call session to report that it closed, then closes the call in the model.
 */
package ru.garsanor.messenger.ui.main

import kotlinx.coroutines.flow.first

import ru.garsanor.messenger.data.MatrixCallWidgetSession

internal suspend fun observeCallClosed(
    session: MatrixCallWidgetSession,
    model: MessengerViewModel,
) {
    session.closed.first { it }
    // The identity check stops a stale session from closing a newer call.
    if (model.mutableState.value.callSession === session) {
        model.closeCall()
    }
}
