/*
 * Binds one contact to a no-argument action that asks the view model to start a direct chat with
 * it.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatContact

internal class StartDirectChatAction(
    private val viewModel: MessengerViewModel,
    private val contact: ChatContact,
) : () -> Unit {
    override fun invoke() = viewModel.startDirectChat(contact)
}
