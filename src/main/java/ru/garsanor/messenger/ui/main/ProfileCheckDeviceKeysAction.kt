/*
 * Forwards a no-argument callback to the view model's own-device key check.
 */
package ru.garsanor.messenger.ui.main

internal class ProfileCheckDeviceKeysAction(
    private val viewModel: MessengerViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.checkOwnDeviceKeys()
    }
}
