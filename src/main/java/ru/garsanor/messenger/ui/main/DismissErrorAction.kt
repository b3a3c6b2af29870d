/*
 * Callback that tells the view model to dismiss its current error.
 */
package ru.garsanor.messenger.ui.main

internal class DismissErrorAction(
    private val viewModel: MessengerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
