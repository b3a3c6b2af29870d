package ru.garsanor.messenger.ui.main

/**
 * Each call runs createKeyBackup on the view model given at construction.
 */
private class CreateKeyBackupAction(
    private val viewModel: MessengerViewModel,
) : () -> Unit by viewModel::createKeyBackup
