/*
 * Toggles one contact in a Compose-held selection list, building a new list and then assigning it
 * so that state readers are notified.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState

import ru.garsanor.messenger.data.ChatContact

internal class ToggleContactSelection(
    private val selected: Boolean,
    private val contact: ChatContact,
    private val selectedContacts: MutableState<List<ChatContact>>,
) : () -> Unit {
    override fun invoke() {
        // Removal matches by userId, so every entry with that id is dropped; adding appends even
        // when the id is already present.
        val nextContacts = if (selected) {
            selectedContacts.value.filter { selectedContact ->
                selectedContact.userId != contact.userId
            }
        } else {
            selectedContacts.value + contact
        }
        // The list is replaced rather than edited in place, because MutableState notifies readers
        // only when its value is set.
        selectedContacts.value = nextContacts
    }
}
