/*
 * Callback that opens one fixed room through the view model when invoked.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatRoom

internal class RoomOpenAction(
    private val viewModel: MessengerViewModel,
    private val room: ChatRoom,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openRoom(room)
    }
}
