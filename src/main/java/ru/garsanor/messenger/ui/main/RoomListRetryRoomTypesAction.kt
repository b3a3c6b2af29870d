/*
 * Room list callback that calls the view model's room-type retry.
 */
package ru.garsanor.messenger.ui.main

internal class RoomListRetryRoomTypesAction(
    private val viewModel: MessengerViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.retryRoomTypes()
    }
}
