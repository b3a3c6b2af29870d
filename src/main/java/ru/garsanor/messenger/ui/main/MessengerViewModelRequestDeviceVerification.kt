/*
 * Packages the repository's request for device verification as a no-argument suspend function
 * value for callers.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.MatrixRepository

internal class MessengerViewModelRequestDeviceVerification(private val repository: MatrixRepository) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.requestDeviceVerification()
    }
}
