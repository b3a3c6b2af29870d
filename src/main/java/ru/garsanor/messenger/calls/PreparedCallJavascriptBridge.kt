/*
 * WebView calls the @JavascriptInterface methods off the main thread. Before bind, only
 * onStaticModuleReady and recordStaticPageEvent act: they post to the main looper and invoke the
 * constructor callbacks. The forwarding methods return empty or false defaults at that stage. bind
 * runs on the main thread after ready, silences those two methods and routes every other call to
 * the delegate. dispose stops both paths and drops pending posts.
 */
package ru.garsanor.messenger.calls

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics

/**
 * JavaScript bridge that reports the static page's readiness and events until a real
 * [CallJavascriptBridge] is bound, and forwards every call to it afterwards.
 */
class PreparedCallJavascriptBridge(
    onStaticReady: () -> Unit,
    onStaticEvent: ((CallResolutionDiagnostics.Stage) -> Unit)? = null,
) {
    private val main = Handler(Looper.getMainLooper())
    private val readyOnce = AtomicBoolean(false)
    private val eventCount = AtomicInteger(0)

    /**
     * These are volatile because bind and dispose write them on the main thread while the
     * JavaScript thread reads them.
     */
    @Volatile private var disposed = false
    @Volatile private var delegate: CallJavascriptBridge? = null
    @Volatile private var readyCallback: (() -> Unit)? = onStaticReady
    @Volatile private var eventCallback: ((CallResolutionDiagnostics.Stage) -> Unit)? =
        onStaticEvent

    fun bind(real: CallJavascriptBridge) {
        // bind may run only on the main thread, only once, and never after dispose.
        check(Looper.myLooper() == Looper.getMainLooper())
        check(!disposed && delegate == null)
        // Binding is only allowed after the static module has reported ready.
        check(readyOnce.get())
        readyCallback = null
        eventCallback = null
        delegate = real
    }

    fun dispose() {
        disposed = true
        delegate = null
        readyCallback = null
        eventCallback = null
        // Clears only the ready and event posts queued on this bridge's own Handler.
        main.removeCallbacksAndMessages(null)
    }

    @JavascriptInterface
    fun onStaticModuleReady() {
        // compareAndSet makes ready fire at most once, even if the page calls this repeatedly.
        if (disposed || delegate != null || !readyOnce.compareAndSet(false, true)) return
        main.post {
            // This is re-checked on the main thread because bind or dispose may run between
            // posting and execution.
            if (!disposed && delegate == null) readyCallback?.invoke()
        }
    }

    @JavascriptInterface
    fun recordStaticPageEvent(code: String?) {
        // The counter is incremented only after the earlier checks pass, so rejected codes use no
        // budget. For example, the 17th accepted code gives 17 > 16 and is dropped. A null code
        // fails the set check, so code is non-null below.
        if (
            disposed ||
            delegate != null ||
            eventCallback == null ||
            code !in STATIC_EVENTS ||
            eventCount.incrementAndGet() > MAX_STATIC_EVENTS
        ) return
        val stage = CallResolutionDiagnostics.Stage.valueOf(code!!)
        main.post {
            if (!disposed && delegate == null) eventCallback?.invoke(stage)
        }
    }

    /**
     * Returns an empty string instead of null until a delegate is bound.
     */
    @JavascriptInterface
    fun getWidgetId(): String =
        delegate?.widgetId ?: ""

    @JavascriptInterface
    fun requiresCallControls(): Boolean =
        delegate?.requiresCallControls() ?: false

    @JavascriptInterface
    fun onHostReady() {
        delegate?.onHostReady()
    }

    @JavascriptInterface
    fun onReady() {
        delegate?.onReady()
    }

    @JavascriptInterface
    fun onCallJoined() {
        delegate?.onCallJoined()
    }

    @JavascriptInterface
    fun onFailure() {
        delegate?.onFailure()
    }

    @JavascriptInterface
    fun requestClose() {
        delegate?.requestClose()
    }

    @JavascriptInterface
    fun onRpcResponseDelivered(requestId: String?) {
        delegate?.onRpcResponseDelivered(requestId)
    }

    @JavascriptInterface
    fun rpcDiagnosticsEnabled(): Boolean =
        delegate?.rpcDiagnosticsEnabled() ?: false

    @JavascriptInterface
    fun recordHttpTiming(kind: String?, phase: String?, elapsedMillis: Double, status: Int) {
        delegate?.recordHttpTiming(kind, phase, elapsedMillis, status)
    }

    @JavascriptInterface
    fun postMessage(message: String?) {
        delegate?.postMessage(message)
    }

    private companion object {
        /**
         * Caps the accepted static-event posts per bridge instance.
         */
        const val MAX_STATIC_EVENTS = 16
        val STATIC_EVENTS = setOf(
            "STATIC_CONTROLLER_STARTED",
            "STATIC_CONTEXT_REJECTED",
            "STATIC_BRIDGE_NOT_EMPTY",
            "STATIC_ENTRY_REJECTED",
            "STATIC_TEMPLATES_REJECTED",
            "STATIC_MODULE_REQUESTED",
            "STATIC_MODULE_FAILED",
        )
    }
}
