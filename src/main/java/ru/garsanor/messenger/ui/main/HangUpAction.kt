package ru.garsanor.messenger.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsanor.messenger.calls.CallContentWebView
import ru.garsanor.messenger.data.MatrixCallWidgetSession

/**
 * Wraps userHangUp and its eleven arguments as a no-argument callback, so it can be passed
 * wherever a () -> Unit is expected.
 */
private class HangUpAction(
    private val session: MatrixCallWidgetSession,
    private val context: Context,
    private val onCancelConnection: () -> Unit,
    private val endingState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val onHangup: () -> Unit,
    private val scope: CoroutineScope,
    private val bridgeInstalledState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>,
    private val rendererGoneState: MutableState<Boolean>,
    private val webViewState: MutableState<CallContentWebView?>,
) : Function0<Unit> {
    /**
     * Arguments are forwarded in constructor order and must match userHangUp's parameter order.
     */
    override fun invoke() {
        userHangUp(
            session,
            context,
            onCancelConnection,
            endingState,
            loadingState,
            onHangup,
            scope,
            bridgeInstalledState,
            loadErrorState,
            rendererGoneState,
            webViewState,
        )
    }
}
