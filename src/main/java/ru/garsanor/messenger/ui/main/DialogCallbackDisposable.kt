/*
 * Effect cleanup that removes the pending allowCallView runnable from dialogView so it cannot run
 * afterwards.
 */
package ru.garsanor.messenger.ui.main

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class DialogCallbackDisposable(
    private val dialogView: View,
    private val allowCallView: Runnable,
) : DisposableEffectResult {
    override fun dispose() {
        dialogView.removeCallbacks(allowCallView)
    }
}
