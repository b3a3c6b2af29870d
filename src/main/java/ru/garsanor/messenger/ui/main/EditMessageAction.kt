package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import ru.garsanor.messenger.data.ChatMessage
import ru.garsanor.messenger.data.ChatReplyTarget

internal class EditMessageAction(
    private val message: ChatMessage,
    private val editingTargetDelegate: MutableState<ChatMessage?>,
    private val replyToDelegate: MutableState<ChatReplyTarget?>,
    private val editDraftDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingTargetDelegate.value = message
        // Editing and replying are exclusive: entering edit clears any reply, then the draft
        // starts from the current body.
        replyToDelegate.value = null
        editDraftDelegate.value = message.body
    }
}
