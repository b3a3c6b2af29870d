/*
 * Pairs a WebView permission request with its web resource list and Android permission list.
 */
package ru.garsanor.messenger.ui.main

import android.webkit.PermissionRequest

internal data class PendingWebPermission(
    val request: PermissionRequest,
    val webResources: List<String>,
    val androidPermissions: List<String>,
)
