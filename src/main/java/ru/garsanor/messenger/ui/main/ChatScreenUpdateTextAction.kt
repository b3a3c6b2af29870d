/*
 * Turns text-field changes into calls to chatScreenUpdateText, passing the room id, UI state, view
 * model and room-type flag fixed at construction along with the shared editing holders.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import ru.garsanor.messenger.data.ChatMessage

internal class ChatScreenUpdateTextAction(
    private val currentRoomId: String,
    private val state: MessengerUiState,
    private val viewModel: MessengerViewModel,
    private val roomTypeKnown: Boolean,
    private val editingTarget: MutableState<ChatMessage?>,
    private val editDraft: MutableState<String>
) : (String) -> Unit {
    /**
     * Only the new text varies per call, so the state seen here is the one captured when this
     * action was built.
     */
    override fun invoke(text: String) {
        chatScreenUpdateText(
            currentRoomId = currentRoomId,
            state = state,
            viewModel = viewModel,
            roomTypeKnown = roomTypeKnown,
            editingTarget = editingTarget,
            editDraft = editDraft,
            text = text
        )
    }
}
