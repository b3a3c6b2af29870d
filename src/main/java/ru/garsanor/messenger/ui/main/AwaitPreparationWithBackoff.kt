/*
 * Suspends until repository.awaitIncomingCallPreparationNetwork() returns and a pause of (attempt
 * + 1) × 500 ms has passed, so attempt 2 waits at least 1500 ms.
 */
package ru.garsanor.messenger.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

internal suspend fun MessengerViewModel.awaitPreparationWithBackoff(
    scope: CoroutineScope,
    attempt: Int
) {
    val minimumDelay = scope.async {
        // Минимальная пауза между попытками растёт с номером попытки.
        delay((attempt + 1) * 500L)
    }
    repository.awaitIncomingCallPreparationNetwork()
    minimumDelay.await()
}
