/*
 * Binds a failed message to the view model as a no-argument callback that retries it.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatMessage

internal class RetryFailedMessageAction(
    private val viewModel: MessengerViewModel,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        viewModel.retryFailedMessage(message)
    }
}
