package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to acceptIncomingVerification on the given view model.
 */
internal class DeviceVerificationAccept6(viewModel: Any?) : FunctionReferenceImpl(
    0, viewModel, MessengerViewModel::class.java, "acceptIncomingVerification", "acceptIncomingVerification()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MessengerViewModel).acceptIncomingVerification()
    }
}
