/*
 * Relays each emitted JSON string into the call page through window.postMessage, but only while
 * the WebView shows the element-call asset path. JSONObject.quote embeds the text as a JavaScript
 * string literal, which JSON.parse turns back into an object.
 */
package ru.garsanor.messenger.ui.main

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import ru.garsanor.messenger.calls.CallContentWebView

class WidgetMessagePoster(
    private val target: CallContentWebView,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        target.takeIf {
            it.url?.startsWith("https://appassets.androidplatform.net/element-call/") == true
        }?.evaluateJavascript(
            "window.postMessage(JSON.parse(${JSONObject.quote(value)}), 'https://appassets.androidplatform.net')",
            null,
        )
    }
}
