/*
 * Pairs an active call bridge with an optional prepared one so both are disposed together.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.calls.PreparedCallJavascriptBridge

internal class CallBridgeBinding(
    val active: ElementCallJavascriptBridge,
    val prepared: PreparedCallJavascriptBridge?
) {
    fun dispose() {
        // The prepared bridge is disposed first, and skipped when null.
        prepared?.dispose()
        active.dispose()
    }
}
