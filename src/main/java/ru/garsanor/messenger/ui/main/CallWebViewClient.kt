/*
 * Routes the call screen's WebView lifecycle into shared Compose state. Requests are served
 * through the asset loader, and a navigation stays in this view only when its URL passes
 * isTrustedElementCallAsset. When a page under the element-call asset path starts, a new page
 * generation begins and the loading, bridge and error state is reset. Failures of the main frame
 * or of call scripts and styles stop loading and set a user-facing message. A lost renderer tears
 * down media grants and microphone ownership.
 */
package ru.garsanor.messenger.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.webkit.WebViewAssetLoader
import kotlinx.coroutines.Job
import ru.garsanor.messenger.calls.CallContentWebView
import ru.garsanor.messenger.data.MatrixCallWidgetSession
import ru.garsanor.messenger.notifications.CallMicrophoneForeground
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics

internal class CallWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val viewContext: Context,
    private val webViewState: MutableState<CallContentWebView?>,
    private val pageGenerationState: MutableState<Long>,
    private val loadingState: MutableState<Boolean>,
    private val bridgeInstalledState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>,
    private val session: MatrixCallWidgetSession,
    private val rendererGoneState: MutableState<Boolean>,
    private val mediaGrantJobState: MutableState<Job?>,
    private val pendingMediaGrantState: MutableState<PermissionRequest?>,
    private val audioCaptureGrantedState: MutableState<Boolean>,
    private val microphoneOwnerState: MutableState<Any?>,
) : WebViewClient() {
    /**
     * When no loader handler matches, the loader gives null and WebView fetches the request
     * itself, so only mapped asset URLs are served locally.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    /**
     * Returning true cancels the navigation, so any URL that isn't a trusted call asset is blocked
     * rather than opened in this view.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean =
        !request.url.isTrustedElementCallAsset()

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Only starts under the element-call asset path count; any other page start leaves all
        // state unchanged.
        if (url?.startsWith("https://appassets.androidplatform.net/element-call/") == true) {
            webViewState.value?.cancelContentFrame()
            // Each new call page gets a higher generation number, e.g. a reload moves it from 3 to
            // 4.
            pageGenerationState.value = pageGenerationState.value + 1L
            CallResolutionDiagnostics.record(viewContext, CallResolutionDiagnostics.Stage.WIDGET_PAGE_STARTED)
            loadingState.value = true
            // A freshly started page has no bridge yet, so the flag stays false until it is set
            // again.
            bridgeInstalledState.value = false
            loadErrorState.value = null
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Sub-resource failures are ignored unless the URL is a call script or stylesheet, since
        // without those the page can't run.
        if (request?.isForMainFrame == true || request?.url.isCallScriptOrStyle()) {
            loadingState.value = false
            loadErrorState.value = "Не удалось загрузить экран звонка. Закрой его и попробуй снова."
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // HTTP errors use the same filter as network errors but set a different message.
        if (request?.isForMainFrame == true || request?.url.isCallScriptOrStyle()) {
            loadingState.value = false
            loadErrorState.value =
                "Не удалось загрузить компоненты звонка. Попробуй установить последнюю версию РЯДОМ."
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // The pending grant is denied before its reference is dropped, so WebView's permission
        // request still gets an answer, and microphone ownership is released for the owner held in
        // shared state.
        webViewState.value?.cancelContentFrame()
        rendererGoneState.value = true
        mediaGrantJobState.value?.cancel()
        pendingMediaGrantState.value?.deny()
        pendingMediaGrantState.value = null
        audioCaptureGrantedState.value = false
        CallMicrophoneForeground.release(session, microphoneOwnerState.value)
        loadingState.value = false
        loadErrorState.value = "Android остановил экран звонка. Закрой его и позвони ещё раз."
        // Returning true tells WebView the crash was handled, so the app process isn't killed; the
        // dead WebView must not be used afterwards.
        return true
    }
}
