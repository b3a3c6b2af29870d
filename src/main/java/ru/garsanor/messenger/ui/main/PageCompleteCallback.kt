/*
 * Turns off the loading flag once a page has drawn, but only if the callback still matches the
 * current WebView and page generation. Stale or failed pages are ignored: a renderer loss, a load
 * error or an ending call leaves loading as it is. The same checks run again after
 * awaitContentFrame.
 */
package ru.garsanor.messenger.ui.main

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import ru.garsanor.messenger.calls.CallContentWebView

private class PageCompleteCallback(
    private val target: CallContentWebView,
    private val generation: Long,
    private val webView: MutableState<CallContentWebView?>,
    private val pageGeneration: MutableState<Long>,
    private val rendererGone: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val ending: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        // The !== identity test and the generation compare reject callbacks from a replaced view
        // or an earlier load.
        if (
            webView.value !== target ||
            generation != pageGeneration.value ||
            rendererGone.value ||
            loadError.value != null ||
            ending.value
        ) {
            return
        }
        // The page may have changed while waiting for the frame, so check again.
        target.awaitContentFrame {
            if (
                webView.value === target &&
                generation == pageGeneration.value &&
                !rendererGone.value &&
                loadError.value == null &&
                !ending.value
            ) {
                loading.value = false
            }
        }
    }
}
