package ru.garsanor.messenger.ui.main

/**
 * Bound zero-argument reference to retryRoomTypes on the given view model.
 */
internal class RetryRoomTypesReference(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryRoomTypes()
    }
}
