package ru.garsanor.messenger.ui.main

/**
 * Zero-argument reference bound to one view model; invoking it calls cancelVoiceRecording on that
 * instance.
 */
internal class CancelVoiceRecordingReference(private val receiver: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        val viewModel = receiver as MessengerViewModel
        viewModel.cancelVoiceRecording()
    }
}
