package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable reference to closeRoom bound to the given view model, taking no arguments.
 */
internal class CloseRoomReference(viewModel: MessengerViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    MessengerViewModel::class.java,
    "closeRoom",
    "closeRoom()V",
    0
), () -> Unit {
    override fun invoke() {
        val viewModel = receiver as MessengerViewModel
        viewModel.closeRoom()
    }
}
