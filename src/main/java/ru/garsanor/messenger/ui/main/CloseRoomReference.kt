/*
 * A no-argument callback that calls closeRoom on the bound view model.
 */
package ru.garsanor.messenger.ui.main

internal class CloseRoomReference(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeRoom()
    }
}
