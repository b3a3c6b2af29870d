package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to approveDeviceVerification on the given view model.
 */
internal class DeviceVerificationApprove5(viewModel: Any?) : FunctionReferenceImpl(
    0, viewModel, MessengerViewModel::class.java, "approveDeviceVerification", "approveDeviceVerification()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MessengerViewModel).approveDeviceVerification()
    }
}
