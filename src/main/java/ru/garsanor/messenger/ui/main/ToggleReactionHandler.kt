/*
 * Callback bound to one message that toggles the given reaction key on it through the view model.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatMessage

internal class ToggleReactionHandler(
    private val viewModel: MessengerViewModel,
    private val message: ChatMessage,
) : (String) -> Unit {
    override fun invoke(key: String) {
        viewModel.toggleReaction(message, key)
    }
}
