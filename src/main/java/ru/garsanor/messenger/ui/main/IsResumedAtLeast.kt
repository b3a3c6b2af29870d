/*
 * Same RESUMED-or-later check as isLifecycleResumed, also private to its own file.
 */
package ru.garsanor.messenger.ui.main

import androidx.lifecycle.Lifecycle

private fun Lifecycle.State.isResumedAtLeast() = isAtLeast(Lifecycle.State.RESUMED)
