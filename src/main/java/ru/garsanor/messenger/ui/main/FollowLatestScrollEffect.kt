/*
 * Watches the message list's scroll state and feeds it to FollowLatestCollector, which updates
 * followLatest while the user scrolls.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun followLatestScrollEffect(
    messageListState: LazyListState,
    followLatest: MutableState<Boolean>
) {
    // snapshotFlow emits when any of the three read values changes, and collect suspends until the
    // calling coroutine is cancelled.
    snapshotFlow {
        Triple(
            messageListState.isScrollInProgress,
            messageListState.firstVisibleItemIndex,
            messageListState.firstVisibleItemScrollOffset
        )
    }.collect(FollowLatestCollector(followLatest))
}
