/*
 * Packages a new-chat search as a no-argument action that calls newChatSearch on the captured
 * state, passing the view model and the query and hasSearched holders.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState

internal class NewChatSearchAction(
    private val state: MessengerUiState,
    private val viewModel: MessengerViewModel,
    private val query: MutableState<String>,
    private val hasSearched: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = state.newChatSearch(viewModel, query, hasSearched)
}
