/*
 * Forwards a no-argument callback to the view model's sync connection retry.
 */
package ru.garsanor.messenger.ui.main

internal class ProfileRetrySyncAction(
    private val viewModel: MessengerViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.retrySyncConnection()
    }
}
