/*
 * Puts the screen into edit mode for one message by writing shared Compose state holders.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import ru.garsanor.messenger.data.ChatMessage
import ru.garsanor.messenger.data.ChatReplyTarget

internal class EditMessageAction(
    private val message: ChatMessage,
    private val editingTarget: MutableState<ChatMessage?>,
    private val replyTo: MutableState<ChatReplyTarget?>,
    private val editDraft: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingTarget.value = message
        // Entering edit mode drops any pending reply target.
        replyTo.value = null
        // The draft starts from the message's current body text.
        editDraft.value = message.body
    }
}
