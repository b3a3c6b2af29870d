package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FollowLatestCollector(
    private val followLatest: MutableState<Boolean>
) : FlowCollector<Triple<Boolean, Int, Int>> {
    override suspend fun emit(value: Triple<Boolean, Int, Int>) {
        val (scrolling, firstVisibleItemIndex, firstVisibleItemScrollOffset) = value
        // While the user scrolls, keep following only if the list stays at its first item
        if (scrolling) {
            // Up to 8 px of offset still counts as the top: index 0 at offset 5 keeps following.
            followLatest.value =
                firstVisibleItemIndex == 0 && firstVisibleItemScrollOffset <= 8
        }
    }
}
