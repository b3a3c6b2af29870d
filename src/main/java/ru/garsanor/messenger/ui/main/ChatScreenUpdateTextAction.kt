package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import ru.garsanor.messenger.data.ChatMessage

/**
 * Holds room, state and roomTypeKnown as they were when built; a stale instance passes old values
 * to chatScreenUpdateText.
 */
internal class ChatScreenUpdateTextAction(
    private val currentRoomId: String,
    private val state: MessengerUiState,
    private val viewModel: MessengerViewModel,
    private val roomTypeKnown: Boolean,
    private val editingTargetDelegate: MutableState<ChatMessage?>,
    private val editDraftDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        chatScreenUpdateText(
            currentRoomId = currentRoomId,
            state = state,
            viewModel = viewModel,
            roomTypeKnown = roomTypeKnown,
            editingTargetDelegate = editingTargetDelegate,
            editDraftDelegate = editDraftDelegate,
            text = text
        )
    }
}
