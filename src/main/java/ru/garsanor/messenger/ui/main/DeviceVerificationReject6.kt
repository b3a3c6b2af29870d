package ru.garsanor.messenger.ui.main

/**
 * Bound zero-argument reference to rejectDeviceVerification on the given view model.
 */
internal class DeviceVerificationReject6(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as MessengerViewModel).rejectDeviceVerification()
    }
}
