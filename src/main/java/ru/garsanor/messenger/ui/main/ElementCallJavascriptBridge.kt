/*
 * Connects a call widget page running in a WebView to a MatrixCallWidgetSession through
 * JavascriptInterface methods. Lifecycle events from the page record a diagnostics stage, then run
 * on the main thread and invoke the matching constructor callback, or session.reportJoined for a
 * join. Widget messages are parsed and filtered by widget id and direction, then passed to the
 * session unchanged. A shared disposed flag, set by dispose, stops every entry point from acting.
 */
package ru.garsanor.messenger.ui.main

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import ru.garsanor.messenger.calls.CallJavascriptBridge
import ru.garsanor.messenger.data.MatrixCallWidgetSession
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics

internal class ElementCallJavascriptBridge(
    private val session: MatrixCallWidgetSession,
    private val diagnosticContext: Context,
    private val hostReadyCallback: () -> Unit,
    private val readyCallback: () -> Unit,
    private val failureCallback: () -> Unit,
    private val closeCallback: () -> Unit,
) : CallJavascriptBridge {
    /**
     * dispatch posts lifecycle callbacks through this handler, and dispose clears its queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because JS calls arrive on a WebView background thread while dispose runs on
     * another thread.
     */
    @Volatile
    private var disposed = false
    /**
     * Counts recordHttpTiming calls that passed every other check, capping output at 32 log lines
     * for the bridge's lifetime; it is never reset.
     */
    private val httpTimingLines = AtomicInteger()

    private fun dispatch(callback: () -> Unit) {
        if (disposed) return
        // Bridge callbacks arrive on a WebView background thread. Never let stale
        // queued callbacks run after the bridge has been disposed.
        mainHandler.post {
            // Checked again because dispose can run between the outer check and the post, after
            // removeCallbacksAndMessages has already emptied the queue.
            if (!disposed) callback()
        }
    }

    fun dispose() {
        disposed = true
        // Drops lifecycle callbacks that are still queued, so none of them fire after disposal.
        mainHandler.removeCallbacksAndMessages(null)
    }

    @Suppress("UnusedPrivateMember") // Called from JS.
    override val widgetId: String
        /**
         * Once disposed, returns an empty string instead of the session's id.
         */
        @JavascriptInterface get() = if (disposed) "" else session.widgetId

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun requiresCallControls(): Boolean =
        !disposed && session.incomingPreloadAudioOnly != null

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun onHostReady() {
        dispatch {
            CallResolutionDiagnostics.record(
                diagnosticContext,
                CallResolutionDiagnostics.Stage.WIDGET_HOST_READY,
            )
            hostReadyCallback()
        }
    }

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun onReady() {
        dispatch {
            CallResolutionDiagnostics.record(
                diagnosticContext,
                CallResolutionDiagnostics.Stage.WIDGET_UI_READY,
            )
            readyCallback()
        }
    }

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun onCallJoined() {
        dispatch {
            CallResolutionDiagnostics.record(
                diagnosticContext,
                CallResolutionDiagnostics.Stage.WIDGET_JOIN_REQUEST,
            )
            // Unlike the other lifecycle events, a join reports to the session rather than to a
            // constructor callback.
            session.reportJoined()
        }
    }

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun onFailure() {
        dispatch {
            CallResolutionDiagnostics.record(
                diagnosticContext,
                CallResolutionDiagnostics.Stage.WIDGET_LOAD_FAILED,
            )
            failureCallback()
        }
    }

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun requestClose() {
        dispatch {
            CallResolutionDiagnostics.record(
                diagnosticContext,
                CallResolutionDiagnostics.Stage.WIDGET_CLOSE_REQUEST,
            )
            closeCallback()
        }
    }

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun onRpcResponseDelivered(requestId: String?) {
        // Not dispatched, so this runs on the JS calling thread, not the main thread.
        if (!disposed) session.widgetResponseDelivered(requestId)
    }

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun rpcDiagnosticsEnabled(): Boolean =
        !disposed && CallResolutionDiagnostics.enabled(diagnosticContext)

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun recordHttpTiming(
        kind: String?,
        phase: String?,
        elapsedMillis: Double,
        status: Int,
    ) {
        // Inert unless diagnostics are enabled. Every JS-provided field is
        // validated because a stale or hostile WebView may call it directly.
        if (
            !rpcDiagnosticsEnabled() ||
                kind !in setOf("RTC_JWT", "RTC_DISCOVERY") ||
                phase !in setOf("START", "END", "ERROR") ||
                !elapsedMillis.isFinite() ||
                elapsedMillis !in 0.0..60000.0 ||
                status !in -1..599 ||
                httpTimingLines.incrementAndGet() > 32
        ) {
            return
        }
        Log.d(
            "GarsanorWidgetHttp",
            "kind=$kind phase=$phase elapsedMs=${elapsedMillis.toLong()} status=$status",
        )
    }

    @Suppress("UnusedPrivateMember") // Called from JS.
    @JavascriptInterface
    override fun postMessage(message: String?) {
        if (disposed || message.isNullOrBlank() || message.length > 1_000_000) return
        val json = runCatching { JSONObject(message) }.getOrNull() ?: return
        // Drops any message addressed to a different widget id than this session's.
        if (json.optString("widgetId") != session.widgetId) return

        val isResponse = json.has("response")
        // Only requests from the widget (fromWidget without a response) and replies to host
        // requests (toWidget with a response) pass. For example, a fromWidget message carrying a
        // response is dropped.
        val accepted = when (json.optString("api")) {
            "fromWidget" -> !isResponse
            "toWidget" -> isResponse
            else -> false
        }
        if (!accepted) return

        // Forward the exact string as received from the page.
        session.sendFromWebView(message)
    }
}
