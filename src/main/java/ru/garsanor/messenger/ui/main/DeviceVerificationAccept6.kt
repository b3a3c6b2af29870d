package ru.garsanor.messenger.ui.main

/**
 * Bound zero-argument reference to acceptIncomingVerification on the given view model.
 */
internal class DeviceVerificationAccept6(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as MessengerViewModel).acceptIncomingVerification()
    }
}
