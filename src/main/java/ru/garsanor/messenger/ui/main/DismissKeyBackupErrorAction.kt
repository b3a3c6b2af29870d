/*
 * Exposes the view model's dismissKeyBackupError as a no-argument function by delegating invoke to
 * it.
 */
package ru.garsanor.messenger.ui.main

internal class DismissKeyBackupErrorAction(
    private val viewModel: MessengerViewModel,
) : () -> Unit by viewModel::dismissKeyBackupError
