/*
 * Runs a message action for one room, shows any failure as a user message, and always clears the
 * sending flag afterwards; success and error handling only touch state while that room is still
 * active.
 */
package ru.garsanor.messenger.ui.main

import kotlinx.coroutines.flow.update

internal suspend fun MessengerViewModel.runMessageActionBody(
    action: suspend () -> Unit,
    roomId: String,
    onSuccess: () -> Unit,
    generation: Long,
) {
    fun resetSending() {
        // Clears the flag only while messageSendGeneration still equals this call's generation and
        // the same room is open; otherwise the state is left unchanged.
        mutableState.update { state ->
            if (messageSendGeneration == generation && state.activeRoom?.id == roomId) {
                state.copy(sendingMessage = false)
            } else {
                state
            }
        }
    }

    try {
        action()
        if (mutableState.value.activeRoom?.id == roomId) {
            onSuccess()
        }
    } catch (error: Throwable) {
        mutableState.update { state ->
            if (state.activeRoom?.id == roomId) {
                state.copy(
                    error = error.toUserMessage(),
                )
            } else {
                state
            }
        }
    } finally {
        resetSending()
    }
}
