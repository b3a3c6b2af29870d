package ru.garsanor.messenger.ui.main

/**
 * Bound zero-argument reference to approveDeviceVerification on the given view model.
 */
internal class DeviceVerificationApprove5(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as MessengerViewModel).approveDeviceVerification()
    }
}
