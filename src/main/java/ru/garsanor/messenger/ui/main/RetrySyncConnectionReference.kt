package ru.garsanor.messenger.ui.main

internal class RetrySyncConnectionReference(private val receiver: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        // Receiver is the view model given to the constructor; invoke takes no arguments.
        val viewModel = receiver as MessengerViewModel
        viewModel.retrySyncConnection()
    }
}
