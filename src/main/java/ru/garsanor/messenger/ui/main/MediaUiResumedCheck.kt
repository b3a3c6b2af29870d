/*
 * Captures activity and lifecycle so isMediaUiResumed can be passed as a no-argument Boolean
 * check.
 */
package ru.garsanor.messenger.ui.main

import android.app.Activity
import androidx.lifecycle.Lifecycle

private class MediaUiResumedCheck(
    private val activity: Activity?,
    private val lifecycle: Lifecycle,
) : () -> Boolean {
    override fun invoke(): Boolean = isMediaUiResumed(activity, lifecycle)
}
