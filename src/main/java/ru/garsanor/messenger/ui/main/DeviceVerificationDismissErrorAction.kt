/*
 * Callback that clears the view model's error during device verification.
 */
package ru.garsanor.messenger.ui.main

internal class DeviceVerificationDismissErrorAction(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
