package ru.garsanor.messenger.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference bound to one view model; invoking it calls cancelVoiceRecording on that
 * instance.
 */
internal class CancelVoiceRecordingReference(viewModel: MessengerViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    MessengerViewModel::class.java,
    "cancelVoiceRecording",
    "cancelVoiceRecording()V",
    0
), () -> Unit {
    override fun invoke() {
        val viewModel = receiver as MessengerViewModel
        viewModel.cancelVoiceRecording()
    }
}
