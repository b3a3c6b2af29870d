package ru.garsanor.messenger.ui.main

/**
 * Bound zero-argument reference to retryRoomTypes on the given view model.
 */
internal class RetryRoomTypesReference(private val receiver: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        // The receiver is always the constructor's view model, so this cast holds.
        val viewModel = receiver as MessengerViewModel
        viewModel.retryRoomTypes()
    }
}
