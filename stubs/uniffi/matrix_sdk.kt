// Stands in for the Matrix Rust SDK's uniffi.matrix_sdk Element Call widget types.
package uniffi.matrix_sdk

enum class Intent(val value: String) {
    START_CALL("start_call"), JOIN_EXISTING("join_existing"), START_CALL_DM("start_call_dm"),
    JOIN_EXISTING_DM("join_existing_dm"), START_CALL_DM_VOICE("start_call_dm_voice"),
    JOIN_EXISTING_DM_VOICE("join_existing_dm_voice"),
}

sealed class EncryptionSystem {
    object PerParticipantKeys : EncryptionSystem()
}

/** Where the widget page is and how it is told about encryption; the rest are optional page parameters. */
data class VirtualElementCallWidgetProperties(
    val elementCallUrl: String,
    val widgetId: String,
    val parentUrl: String?,
    val fontScale: Double?,
    val font: String?,
    val encryption: EncryptionSystem,
    val posthogUserId: String?,
    val posthogApiHost: String?,
    val posthogApiKey: String?,
    val rageshakeSubmitUrl: String?,
    val sentryDsn: String?,
    val sentryEnvironment: String?,
)

/** The call the page starts: its intent, lobby and header options, preload, and ring time. */
data class VirtualElementCallWidgetConfig(
    val intent: Intent?,
    val skipLobby: Boolean?,
    val header: String?,
    val hideHeader: Boolean?,
    val preload: Boolean?,
    val appPrompt: Boolean?,
    val confineToRoom: Boolean?,
    val hideScreensharing: Boolean?,
    val controlledAudioDevices: Boolean,
    val sendNotificationType: String?,
    val waitForCallPickupMs: UInt?,
)
