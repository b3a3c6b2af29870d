/*
 * Cancel callback that rejects the device verification through the view model.
 */
package ru.garsanor.messenger.ui.main

internal class DeviceVerificationCancelAction(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.rejectDeviceVerification()
    }
}
