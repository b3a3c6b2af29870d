/*
 * Exposes the view model's confirmRecoveryKeySaved as a no-argument function by delegating invoke
 * to it.
 */
package ru.garsanor.messenger.ui.main

internal class ConfirmRecoveryKeySavedAction(
    private val viewModel: MessengerViewModel,
) : () -> Unit by viewModel::confirmRecoveryKeySaved
