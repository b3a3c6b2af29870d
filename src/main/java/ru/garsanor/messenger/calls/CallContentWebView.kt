package ru.garsanor.messenger.calls

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.view.ViewTreeObserver
import android.webkit.WebView

/**
 * Runs a callback once the next content frame has been drawn while the view is visible. On API 29+
 * with hardware acceleration the callback is delivered after the frame-commit notification;
 * otherwise it is posted to the next animation pulse. A monotonic ticket prevents an older
 * callback from firing for a later request.
 */
class CallContentWebView(context: Context) : WebView(context) {
    private var nextContentFrame: (() -> Unit)? = null
    private var contentFrameTicket = 0L
    private var frameDelivery: Runnable? = null

    private var frameObserver: ViewTreeObserver? = null
    private var frameCommit: Runnable? = null

    /**
     * Replaces any pending request, so only the latest callback can fire.
     */
    fun awaitContentFrame(callback: () -> Unit) {
        cancelContentFrame()
        nextContentFrame = callback
        // Forces a draw so that onDraw runs and picks up the callback.
        postInvalidateOnAnimation()
    }

    fun cancelContentFrame() {
        // Bumping the ticket makes any delivery runnable that is already queued a no-op.
        contentFrameTicket += 1
        nextContentFrame = null
        frameDelivery?.let(::removeCallbacks)
        frameDelivery = null
        val observer = frameObserver
        val commit = frameCommit
        // A ViewTreeObserver that is no longer alive throws on use, so it is unregistered only
        // while still alive.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            observer?.isAlive == true &&
            commit != null
        ) {
            observer.unregisterFrameCommitCallback(commit)
        }
        frameObserver = null
        frameCommit = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws while detached, hidden or zero-sized leave the callback pending for a later draw.
        if (!isAttachedToWindow || !isShown || width <= 0 || height <= 0) return
        val callback = nextContentFrame ?: return
        // Cleared before scheduling so that a second draw cannot schedule the same callback again.
        nextContentFrame = null
        val ticket = contentFrameTicket
        val deliverAfterReturningToChoreographer = Runnable {
            if (ticket == contentFrameTicket) {
                frameObserver = null
                frameCommit = null
                frameDelivery = null
                callback()
            }
        }
        frameDelivery = deliverAfterReturningToChoreographer
        val observer = viewTreeObserver
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            isHardwareAccelerated &&
            observer.isAlive
        ) {
            val commit = Runnable {
                // Deliver on the UI queue after the frame-commit notification.
                post(deliverAfterReturningToChoreographer)
            }
            frameObserver = observer
            frameCommit = commit
            observer.registerFrameCommitCallback(commit)
            // Request another frame so that the commit callback gets a frame to report.
            postInvalidateOnAnimation()
        } else {
            // Older systems cannot inspect frame commit, but the post still moves delivery out of
            // the draw traversal instead of running inside it.
            postOnAnimation(deliverAfterReturningToChoreographer)
        }
    }

    override fun onDetachedFromWindow() {
        // Detaching drops the pending callback; after re-attachment a new awaitContentFrame call
        // is needed.
        cancelContentFrame()
        super.onDetachedFromWindow()
    }

    override fun destroy() {
        cancelContentFrame()
        super.destroy()
    }
}
