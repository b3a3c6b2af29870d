/*
 * Forwards native mute changes into the call page as io.element.device_mute toWidget messages. A
 * null value is skipped, and nothing is sent unless the WebView currently shows the element-call
 * asset path.
 */
package ru.garsanor.messenger.ui.main

import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import ru.garsanor.messenger.calls.CallContentWebView
import ru.garsanor.messenger.data.MatrixCallWidgetSession

class MuteStateForwarder(
    private val target: CallContentWebView,
    private val session: MatrixCallWidgetSession,
) : FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        val muted = value ?: return
        target.takeIf {
            it.url?.startsWith("https://appassets.androidplatform.net/element-call/") == true
        }?.let { webView ->
            val mutePayload = JSONObject()
                .put("api", "toWidget")
                .put("widgetId", session.widgetId)
                .put("requestId", "garsanor-native-${UUID.randomUUID()}")
                .put("action", "io.element.device_mute")
                .put("data", JSONObject().put("audio_enabled", !muted))
                .toString()
            // Each post carries a fresh random requestId, and audio_enabled is the inverse of the
            // flag, e.g. muted true sends false; the target origin limits delivery to the asset
            // host.
            webView.evaluateJavascript(
                "window.postMessage($mutePayload, 'https://appassets.androidplatform.net')",
                null,
            )
        }
    }
}
