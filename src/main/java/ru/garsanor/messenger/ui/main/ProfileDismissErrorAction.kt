/*
 * Forwards a no-argument callback to the view model's error dismissal.
 */
package ru.garsanor.messenger.ui.main

internal class ProfileDismissErrorAction(
    private val viewModel: MessengerViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissError()
    }
}
