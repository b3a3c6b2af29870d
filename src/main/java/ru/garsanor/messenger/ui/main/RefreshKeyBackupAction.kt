/*
 * Exposes the view model's refreshKeyBackup as a no-argument function by delegating invoke to it.
 */
package ru.garsanor.messenger.ui.main

internal class RefreshKeyBackupAction(
    private val viewModel: MessengerViewModel,
) : () -> Unit by viewModel::refreshKeyBackup
