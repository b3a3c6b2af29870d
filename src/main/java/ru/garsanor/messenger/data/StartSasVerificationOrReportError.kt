package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.SessionVerificationController

/** Starts SAS verification and publishes an error state if it fails. */
internal suspend fun MatrixRepository.startSasVerificationOrReportError(controller: SessionVerificationController) {
    // runCatching also catches CancellationException, so a cancelled start is published as an
    // error too.
    runCatching { controller.startSasVerification() }.onFailure { error ->
        mutableVerification.value = DeviceVerificationUiState(
            phase = DeviceVerificationPhase.ERROR,
            note = error.toUserMessage(),
        )
    }
}
