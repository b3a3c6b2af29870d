/*
 * Draws one room list row for a lazy list index, followed by an inset divider. The row gets the
 * shared time value and a remembered open handler that passes that room to the view model.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsanor.messenger.data.ChatRoom
import ru.garsanor.messenger.theme.RyadomColors

class RoomListRowItem(
    private val items: List<ChatRoom>,
    private val viewModel: MessengerViewModel,
    private val roomDatesNow: MutableState<Long>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val room = items[index]
        // Reading this state here makes the row recompose whenever the shared time value changes,
        // so the relative dates shown stay current.
        val dateNow = roomDatesNow.value
        // The open handler is rebuilt only when `viewModel` or `room` changes.
        // This keeps the row's click lambda stable across ticks.
        val onClick = remember(viewModel, room) { RoomOpenAction(viewModel, room) }
        RoomRow(room, dateNow, onClick)
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.6.dp,
            color = RyadomColors.line,
        )
    }
}
