/*
 * Jumps the message list to its newest item when following is on or the user just sent a message.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ru.garsanor.messenger.data.ChatMessage

internal fun scrollToNewestMessage(
    newestMessage: ChatMessage?,
    messageListState: LazyListState,
    messageSearchOpen: MutableState<Boolean>,
    followLatest: MutableState<Boolean>
) {
    // Never while search is open; for example, with followLatest false, a new local echo of the
    // user's own message still scrolls.
    if (
        !messageSearchOpen.value &&
        newestMessage != null &&
        (followLatest.value && !messageListState.isScrollInProgress ||
            newestMessage.mine && newestMessage.localEcho)
    ) {
        // Turns following back on so later messages keep the view pinned.
        followLatest.value = true
        messageListState.requestScrollToItem(0) // item 0 holds the newest message
    }
}
