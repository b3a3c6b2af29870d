/*
 * Packs hangUp and the call state it needs into a no-argument function object, so hang-up can be
 * passed anywhere a plain () -> Unit callback is expected. Each invocation forwards the same
 * captured session, scope and state holders.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsanor.messenger.calls.CallContentWebView
import ru.garsanor.messenger.data.MatrixCallWidgetSession

internal class HangUpAction(
    private val session: MatrixCallWidgetSession,
    private val onHangup: () -> Unit,
    private val scope: CoroutineScope,
    private val ending: MutableState<Boolean>,
    private val bridgeInstalled: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val rendererGone: MutableState<Boolean>,
    private val webView: MutableState<CallContentWebView?>,
) : () -> Unit {
    override fun invoke() {
        return hangUp(
            session, onHangup, scope, ending, bridgeInstalled, loadError, rendererGone, webView
        )
    }
}
