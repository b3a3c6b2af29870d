/*
 * Reports whether a lifecycle state is RESUMED or later; the helper is private to this file.
 */
package ru.garsanor.messenger.ui.main

import androidx.lifecycle.Lifecycle

private fun Lifecycle.State.isLifecycleResumed(): Boolean =
    isAtLeast(Lifecycle.State.RESUMED)
