package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RetrySyncConnectionReference(viewModel: MessengerViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    MessengerViewModel::class.java,
    "retrySyncConnection",
    "retrySyncConnection()V",
    0
), () -> Unit {
    override fun invoke() {
        // Receiver is the view model given to the constructor; invoke takes no arguments.
        val viewModel = receiver as MessengerViewModel
        viewModel.retrySyncConnection()
    }
}
