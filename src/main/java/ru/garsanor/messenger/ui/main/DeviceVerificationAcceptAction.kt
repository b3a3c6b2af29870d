/*
 * Button callback that accepts an incoming device verification request.
 */
package ru.garsanor.messenger.ui.main

internal class DeviceVerificationAcceptAction(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.acceptIncomingVerification()
    }
}
