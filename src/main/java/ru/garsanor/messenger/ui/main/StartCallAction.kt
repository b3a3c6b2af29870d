/*
 * Starts a call, passing the negated videoEnabled flag and false to startCall.
 */
package ru.garsanor.messenger.ui.main

internal class StartCallAction(private val viewModel: MessengerViewModel) : (Boolean) -> Unit {
    override fun invoke(videoEnabled: Boolean) {
        viewModel.startCall(!videoEnabled, false)
    }
}
