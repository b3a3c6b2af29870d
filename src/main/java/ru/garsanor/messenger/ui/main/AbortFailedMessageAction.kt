/*
 * Binds a failed message to the view model as a no-argument callback that aborts it.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatMessage

internal class AbortFailedMessageAction(
    private val viewModel: MessengerViewModel,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        viewModel.abortFailedMessage(message)
    }
}
