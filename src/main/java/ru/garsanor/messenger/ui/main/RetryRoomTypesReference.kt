package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and signature strings identify retryRoomTypes; keep them in step with it.
 */
internal class RetryRoomTypesReference(viewModel: MessengerViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    MessengerViewModel::class.java,
    "retryRoomTypes",
    "retryRoomTypes()V",
    0
), () -> Unit {
    override fun invoke() {
        // The receiver is always the constructor's view model, so this cast holds.
        val viewModel = receiver as MessengerViewModel
        viewModel.retryRoomTypes()
    }
}
