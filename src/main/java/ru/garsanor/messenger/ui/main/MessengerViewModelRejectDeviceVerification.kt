/*
 * Packages the repository's rejection of device verification as a no-argument suspend function
 * value for callers.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.MatrixRepository

internal class MessengerViewModelRejectDeviceVerification(private val repository: MatrixRepository) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.rejectDeviceVerification()
    }
}
