/*
 * Suspends while the repository creates a key backup.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.MatrixRepository

internal suspend fun createKeyBackup(repository: MatrixRepository) {
    repository.createKeyBackup()
}
