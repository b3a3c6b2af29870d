/*
 * Room list callback that asks the view model to dismiss the error.
 */
package ru.garsanor.messenger.ui.main

internal class RoomListDismissErrorAction(
    private val viewModel: MessengerViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissError()
    }
}
