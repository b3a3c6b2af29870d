/*
 * Reports whether a hangup request is present: true for any non-null request, false for null.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.MatrixCallWidgetSession

private class HangupRequestCheck {
    suspend operator fun invoke(request: MatrixCallWidgetSession.HangupRequest?): Boolean {
        return request != null
    }
}
