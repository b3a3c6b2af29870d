package ru.garsanor.messenger.ui.main

/**
 * Bound zero-argument reference to requestDeviceVerification on the given view model.
 */
internal class DeviceVerificationRequest7(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as MessengerViewModel).requestDeviceVerification()
    }
}
