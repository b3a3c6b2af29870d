/*
 * start sets STARTING synchronously, and then the outcome receiver moves the state to READY or
 * FAILED. A synchronous exception from startUpWebView also ends in FAILED. Every transition is
 * also recorded as a diagnostics stage, and the executor is shut down on every outcome path. The
 * state is never reset, so a failed startup is not retried in this process.
 */
package ru.garsanor.messenger.calls

import android.content.Context
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewOutcomeReceiver
import androidx.webkit.WebViewStartUpConfig
import androidx.webkit.WebViewStartUpResult
import androidx.webkit.WebViewStartupException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics

/** Starts WebView once per process on a background executor and exposes the startup state. */
object CallWebViewStartup {
    enum class State {
        IDLE,
        STARTING,
        READY,
        FAILED,
    }

    /**
     * Flipped once and never cleared, so calls after READY or FAILED return immediately.
     */
    private val started = AtomicBoolean(false)
    private val mutableState = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = mutableState.asStateFlow()

    fun start(context: Context) {
        // With concurrent callers only the first wins compareAndSet; the rest return without
        // waiting for startup.
        if (!started.compareAndSet(false, true)) return
        // The captured context is the application one, so the outcome receiver never holds an
        // Activity.
        val applicationContext = context.applicationContext
        mutableState.value = State.STARTING
        CallResolutionDiagnostics.record(
            applicationContext,
            CallResolutionDiagnostics.Stage.WEBVIEW_STARTUP_STARTED,
        )
        // The thread is a daemon so it cannot keep the process alive, and it is named for thread
        // dumps.
        val executor =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "garsanor-webview-startup").apply { isDaemon = true }
            }
        try {
            WebViewCompat.startUpWebView(
                applicationContext,
                WebViewStartUpConfig.Builder(executor).build(),
                object : WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException> {
                    override fun onResult(result: WebViewStartUpResult) {
                        mutableState.value = State.READY
                        CallResolutionDiagnostics.record(
                            applicationContext,
                            CallResolutionDiagnostics.Stage.WEBVIEW_STARTUP_READY,
                        )
                        // Shutting down lets the thread end once queued work finishes; no further
                        // startup uses this executor.
                        executor.shutdown()
                    }

                    override fun onError(error: WebViewStartupException) {
                        mutableState.value = State.FAILED
                        CallResolutionDiagnostics.record(
                            applicationContext,
                            CallResolutionDiagnostics.Stage.WEBVIEW_STARTUP_FAILED,
                            error,
                        )
                        executor.shutdown()
                    }
                },
            )
        } catch (error: Exception) {
            // A synchronous throw is handled the same way as onError: FAILED state, diagnostics
            // and executor shutdown.
            mutableState.value = State.FAILED
            CallResolutionDiagnostics.record(
                applicationContext,
                CallResolutionDiagnostics.Stage.WEBVIEW_STARTUP_FAILED,
                error,
            )
            executor.shutdown()
        }
    }
}
