package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to dismissError, with the view model as receiver.
 */
internal class DeviceVerificationDismissError11(viewModel: Any?) : FunctionReferenceImpl(
    0, viewModel, MessengerViewModel::class.java, "dismissError", "dismissError()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MessengerViewModel).dismissError()
    }
}
