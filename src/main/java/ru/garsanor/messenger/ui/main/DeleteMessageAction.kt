/*
 * Marks a message as awaiting deletion by storing it in shared state; it deletes nothing itself.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState

import ru.garsanor.messenger.data.ChatMessage

internal class DeleteMessageAction(
    private val message: ChatMessage,
    private val pendingDelete: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any message already pending.
        pendingDelete.value = message
    }
}
