/*
 * Callback that asks the view model to start a device verification.
 */
package ru.garsanor.messenger.ui.main

internal class DeviceVerificationRequestAction(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestDeviceVerification()
    }
}
