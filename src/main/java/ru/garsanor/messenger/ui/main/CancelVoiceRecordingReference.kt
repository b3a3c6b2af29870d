/*
 * A no-argument callback that cancels voice recording through the bound view model.
 */
package ru.garsanor.messenger.ui.main

internal class CancelVoiceRecordingReference(private val viewModel: MessengerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelVoiceRecording()
    }
}
