package ru.garsanor.messenger.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Registers only a lightweight platform callback for the lifetime of a pending-call attempt.
 */
class PendingCallNetworkMonitor(
    context: Context,
    private val onAvailabilityChanged: (Boolean) -> Unit,
) : AutoCloseable {
    /**
     * A missing ConnectivityManager fails construction immediately.
     */
    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
        ?: throw IllegalArgumentException("Required value was null.")
    private val closed = AtomicBoolean(false)
    private val network = AtomicReference<Network?>(null)
    private val usable = AtomicBoolean(false)
    private val reported = AtomicBoolean(false)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(availableNetwork: Network) {
            if (closed.get()) return
            network.set(availableNetwork)
            // A new default network starts unusable and unreported, so its first blocked-status
            // result is always delivered.
            usable.set(false)
            reported.set(false)
            // Before API 29 there is no blocked-status callback, so availability alone counts as usable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) publish(true)
        }

        override fun onBlockedStatusChanged(changedNetwork: Network, blocked: Boolean) {
            // Events for a network other than the tracked default are ignored.
            if (network.get() == changedNetwork) publish(!blocked)
        }

        override fun onLost(lostNetwork: Network) {
            // The value is cleared only if the lost network is still current, so a late loss after
            // a switch does not report offline. The platform hands each callback its own Network
            // instance, so the current one is matched by equality, not by reference.
            val current = network.get()
            if (current == lostNetwork && network.compareAndSet(current, null)) publish(false)
        }
    }

    init {
        connectivity.registerDefaultNetworkCallback(callback)
    }

    val isUsable: Boolean
        get() = usable.get() && !closed.get()

    private fun publish(available: Boolean) {
        if (closed.get()) return
        val previous = usable.getAndSet(available)
        val firstState = !reported.getAndSet(true)
        // The listener fires on each network's first state and on every later change.
        if (firstState || previous != available) onAvailabilityChanged(available)
    }

    override fun close() {
        // Only the first close unregisters the callback.
        if (!closed.compareAndSet(false, true)) return
        usable.set(false)
        network.set(null)
        connectivity.unregisterNetworkCallback(callback)
    }
}
