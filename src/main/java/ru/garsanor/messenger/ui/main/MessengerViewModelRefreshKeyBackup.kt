/*
 * Packages the repository's key backup refresh as a no-argument suspend function value.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.MatrixRepository

internal class MessengerViewModelRefreshKeyBackup(private val repository: MatrixRepository) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.refreshKeyBackup()
    }
}
