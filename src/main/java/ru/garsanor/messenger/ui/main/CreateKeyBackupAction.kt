/*
 * Exposes the view model's createKeyBackup as a no-argument function by delegating invoke to it.
 */
package ru.garsanor.messenger.ui.main

internal class CreateKeyBackupAction(
    private val viewModel: MessengerViewModel,
) : () -> Unit by viewModel::createKeyBackup
