/*
 * Button callback that approves the current device verification.
 */
package ru.garsanor.messenger.ui.main

internal class DeviceVerificationApproveAction(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.approveDeviceVerification()
    }
}
