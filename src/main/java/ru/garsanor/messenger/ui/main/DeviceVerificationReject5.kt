package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to rejectDeviceVerification on the given view model.
 */
internal class DeviceVerificationReject5(viewModel: Any?) : FunctionReferenceImpl(
    0, viewModel, MessengerViewModel::class.java, "rejectDeviceVerification", "rejectDeviceVerification()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MessengerViewModel).rejectDeviceVerification()
    }
}
