/*
 * Room list callback that asks the view model to retry the sync connection.
 */
package ru.garsanor.messenger.ui.main

internal class RoomListRetrySyncAction(
    private val viewModel: MessengerViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.retrySyncConnection()
    }
}
