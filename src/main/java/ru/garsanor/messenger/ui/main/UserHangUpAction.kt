package ru.garsanor.messenger.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsanor.messenger.calls.CallContentWebView
import ru.garsanor.messenger.data.MatrixCallWidgetSession

/**
 * Function object that forwards to userHangUp with the captured state. Unlike HangUpAction, it
 * also passes context, the connection-cancel callback and loading. It wraps userHangUp and its
 * eleven arguments as a no-argument callback, so it can be passed wherever a () -> Unit is expected.
 */
internal class UserHangUpAction(
    private val session: MatrixCallWidgetSession,
    private val context: Context,
    private val onCancelConnection: () -> Unit,
    private val ending: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val onHangup: () -> Unit,
    private val scope: CoroutineScope,
    private val bridgeInstalled: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val rendererGone: MutableState<Boolean>,
    private val webView: MutableState<CallContentWebView?>,
) : () -> Unit {
    /**
     * Arguments are forwarded in constructor order and must match userHangUp's parameter order.
     */
    override fun invoke() {
        return userHangUp(
            session, context, onCancelConnection, ending, loading, onHangup, scope, bridgeInstalled, loadError, rendererGone, webView
        )
    }
}
