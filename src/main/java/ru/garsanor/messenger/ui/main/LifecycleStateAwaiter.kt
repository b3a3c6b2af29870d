/*
 * Suspends until the lifecycle is RESUMED or DESTROYED and returns that state, so callers can tell
 * resumption from teardown.
 */
package ru.garsanor.messenger.ui.main

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.first

private class LifecycleStateAwaiter(private val lifecycle: Lifecycle) {
    suspend fun awaitState(): Lifecycle.State =
        lifecycle.currentStateFlow.first { state ->
            state.isAtLeast(Lifecycle.State.RESUMED) ||
                state == Lifecycle.State.DESTROYED
        }
}
