package ru.garsanor.messenger.ui.main

/**
 * Bound zero-argument reference to dismissError, with the view model as receiver.
 */
internal class DeviceVerificationDismissError11(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as MessengerViewModel).dismissError()
    }
}
