package ru.garsanor.messenger.ui.main

/**
 * Each call runs dismissError on the view model given at construction.
 */
private class DismissErrorAction(
    private val viewModel: MessengerViewModel,
) : () -> Unit by viewModel::dismissError
