/*
 * The host-side methods the call page's JavaScript reaches; PreparedCallJavascriptBridge forwards
 * its JavaScript-exposed methods to an instance of this once bound.
 */
package ru.garsanor.messenger.calls

/** Receives calls made by the call page's JavaScript. */
interface CallJavascriptBridge {
    val widgetId: String?

    fun postMessage(message: String?)

    fun onHostReady()

    fun onReady()

    fun onCallJoined()

    fun onFailure()

    fun requestClose()

    fun onRpcResponseDelivered(requestId: String?)

    fun rpcDiagnosticsEnabled(): Boolean

    fun recordHttpTiming(kind: String?, phase: String?, elapsedMillis: Double, status: Int)

    fun requiresCallControls(): Boolean
}
