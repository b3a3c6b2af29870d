package ru.garsanor.messenger.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsanor.messenger.data.ChatRoom
import ru.garsanor.messenger.theme.RyadomColors

/**
 * Builds one room-list row followed by a divider. The room's date is shown against the shared
 * minute clock.
 */
class RoomListRowItem(
    private val items: List<ChatRoom>,
    private val viewModel: MessengerViewModel,
    private val roomDatesNow: MutableState<Long>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Scope is compared only when the caller's bits leave it undetermined. 4 marks it changed
        // and 2 marks it the same.
        if ((changed and 6) == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 4 else 2
        }
        // Index uses 32 for changed and 16 for the same.
        if ((changed and 48) == 0) {
            dirty =
                dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips the row and keeps the earlier output when the dirty bits show nothing to redo.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val room = items[index]
            composer.startReplaceGroup(-312984440)
            sourceInformation(
                composer,
                "CN(room)*581@28190L28,581@28140L79,582@28232L95:MainScreen.kt#u5fzzb"
            )
            // Reading the clock state here ties each row to the minute ticks, so dates refresh
            // without any change to the room.
            val dateNow = roomDatesNow.value
            sourceInformationMarkerStart(composer, -702831492, "CC(remember):MainScreen.kt#9igjgp")
            val viewModelChanged = composer.changedInstance(viewModel)
            val roomChanged = composer.changedInstance(room)
            var remembered = composer.rememberedValue()
            // The open handler is rebuilt only when `viewModel` or `room` is a different instance.
            // This keeps the row's click lambda stable across ticks.
            if (viewModelChanged or roomChanged || remembered === Composer.Empty) {
                val openAction = RoomOpenAction(viewModel, room)
                composer.updateRememberedValue(openAction)
                remembered = openAction
            }
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            RoomRow(room, dateNow, onClick, composer, ChatRoom.`$stable`, 0)
            // A divider follows every row, the last one included.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.6.dp,
                color = RyadomColors.line,
                composer,
                54,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
