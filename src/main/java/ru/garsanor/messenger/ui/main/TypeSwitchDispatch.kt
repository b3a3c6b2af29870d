package ru.garsanor.messenger.ui.main

import android.app.Activity
import android.content.ContextWrapper
import java.util.Objects

object TypeSwitchDispatch {
    // Index 0 tries Activity first, then ContextWrapper; index 1 only ContextWrapper; index 2 matches nothing.
    fun switchDispatch(value: Any?, restartIndex: Int): Int {
        // Throws IndexOutOfBoundsException unless restartIndex is 0, 1 or 2.
        Objects.checkIndex(restartIndex, 3)
        return when {
            // Null gives -1, ahead of any type test; -2 means no type matched.
            value == null -> -1
            restartIndex == 0 && value is Activity -> 0
            restartIndex <= 1 && value is ContextWrapper -> 1
            else -> -2
        }
    }
}
