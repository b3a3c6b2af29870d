package ru.garsanor.messenger.ui.main

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * roomId, state and roomTypeKnown are fixed at construction, while the MutableState holders are
 * shared, so writes made during the request reach the screen's state.
 */
internal class RequestVoiceRecordingAction(
    private val roomId: String,
    private val microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val roomTypeKnown: Boolean,
    private val state: MessengerUiState,
    private val attachmentMenuOpen: MutableState<Boolean>,
    private val emojiMenuOpen: MutableState<Boolean>,
    private val pendingVoiceRoomId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        chatScreenRequestVoiceRecording(
            roomId = roomId,
            microphonePermission = microphonePermission,
            roomTypeKnown = roomTypeKnown,
            state = state,
            attachmentMenuOpen = attachmentMenuOpen,
            emojiMenuOpen = emojiMenuOpen,
            pendingVoiceRoomId = pendingVoiceRoomId
        )
    }
}
