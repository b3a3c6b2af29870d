/*
 * A no-argument callback that calls retrySyncConnection on the bound view model.
 */
package ru.garsanor.messenger.ui.main

internal class RetrySyncConnectionReference(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retrySyncConnection()
    }
}
