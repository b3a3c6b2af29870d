/*
 * Suspends until the view model's state first satisfies isNotificationTargetReady for this owner
 * and target, then returns that matching state.
 */
package ru.garsanor.messenger.ui.main

import kotlinx.coroutines.flow.first

import ru.garsanor.messenger.notifications.MessageNotificationTarget

internal suspend fun MessengerViewModel.awaitNotificationTargetReady(
    owner: String,
    target: MessageNotificationTarget,
): MessengerUiState =
    state.first { current -> current.isNotificationTargetReady(owner, target) }
