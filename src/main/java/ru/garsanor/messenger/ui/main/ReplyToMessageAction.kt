/*
 * Sets the shared reply target to one message, with the event id supplied at call time.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import ru.garsanor.messenger.data.ChatMessage
import ru.garsanor.messenger.data.ChatReplyTarget

internal class ReplyToMessageAction(
    private val message: ChatMessage,
    private val replyTo: MutableState<ChatReplyTarget?>
) : (String) -> Unit {
    override fun invoke(eventId: String) {
        replyTo.value = ChatReplyTarget(
            eventId,
            message.sender,
            message.body.ifBlank { "Сообщение" }
        )
    }
}
