/*
 * Effect cleanup that clears FLAG_KEEP_SCREEN_ON from the activity's window, and does nothing when
 * activity or window is null.
 */
package ru.garsanor.messenger.ui.main

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
