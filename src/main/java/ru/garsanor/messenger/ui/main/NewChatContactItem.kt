package ru.garsanor.messenger.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.garsanor.messenger.data.ChatContact

/**
 * Builds one row of the new-chat contact list. The row shows a multi-select toggle when `multiple`
 * is set, and a single-tap row otherwise.
 */
class NewChatContactItem(
    private val items: List<ChatContact>,
    private val multiple: Boolean,
    private val state: MessengerUiState,
    private val channelMode: Boolean,
    private val viewModel: MessengerViewModel,
    private val selectedContacts: MutableState<List<ChatContact>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within `items`.
        val contact = items[index]
        // Each branch is its own group, so flipping `multiple` does not reuse the other branch's
        // remembered click handler.
        if (multiple) {
            // Selection is matched by `userId`, not by object equality.
            val selected = selectedContacts.value.any { it.userId == contact.userId }
            // Канал (multiple + channelMode): не даём выбрать больше 49
            // контактов. В обычной группе (channelMode=false) лимита нет.
            val canToggle = !state.busy &&
                (selected || !channelMode || selectedContacts.value.size < 49)
            // The toggle captures the current `selected` flag, so it is rebuilt when that flag
            // flips. Otherwise a click would act on a stale value.
            val onClick = remember(selected, contact) {
                ToggleContactSelection(selected, contact, selectedContacts)
            }
            SelectableContactRow(contact, selected, canToggle, onClick)
        } else {
            val enabled = !state.busy
            // The click handler is reused until `viewModel` or `contact` changes.
            val onClick = remember(viewModel, contact) { StartDirectChatAction(viewModel, contact) }
            ContactRow(contact, enabled, onClick)
        }
    }
}
