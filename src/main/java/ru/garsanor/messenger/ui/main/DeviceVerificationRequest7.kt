package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to requestDeviceVerification on the given view model.
 */
internal class DeviceVerificationRequest7(viewModel: Any?) : FunctionReferenceImpl(
    0, viewModel, MessengerViewModel::class.java, "requestDeviceVerification", "requestDeviceVerification()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MessengerViewModel).requestDeviceVerification()
    }
}
