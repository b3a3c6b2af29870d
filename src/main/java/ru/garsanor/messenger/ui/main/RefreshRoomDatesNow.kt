package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Обновляет текущее время для дат комнат к началу каждой следующей минуты.
internal suspend fun refreshRoomDatesNow(roomDatesNow: MutableState<Long>) {
    while (true) {
        val now = System.currentTimeMillis()
        roomDatesNow.value = now
        // Waits until the next minute boundary, with a floor of one second. At 59,500 ms into a
        // minute the wait is 1,000 ms, not 500. At 0 ms it is 60,000 ms.
        delay((60_000L - now % 60_000L).coerceIn(1_000L, 60_000L))
    }
}
