/*
 * Decides how the call page's camera and microphone requests are answered. A request is denied if
 * the session cannot capture media, the UI is not resumed, the origin fails
 * isTrustedElementCallAsset, or no audio or video is asked for. If the Android permissions are
 * already held, the request goes straight to grantWebMedia. Otherwise it is parked in
 * pendingRequest while the launcher asks for the missing permissions. A cancel clears whichever
 * shared state still points at the withdrawn request.
 */
package ru.garsanor.messenger.ui.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ru.garsanor.messenger.data.MatrixCallWidgetSession

internal class MediaWebChromeClient(
    private val pendingRequest: MutableState<PendingWebPermission?>,
    private val pendingMediaGrant: MutableState<PermissionRequest?>,
    private val mediaGrantJob: MutableState<Job?>,
    private val session: MatrixCallWidgetSession,
    private val appPermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val activity: Activity?,
    private val lifecycle: Lifecycle,
    private val viewContext: Context,
    private val scope: CoroutineScope,
    private val microphoneOwner: MutableState<Any?>,
    private val context: Context,
    private val audioCaptureGranted: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // Each failed check ends in an explicit deny, so the page gets an answer instead of
        // waiting.
        if (!session.canCaptureMedia || !isMediaUiResumed(activity, lifecycle) ||
            !request.origin.isTrustedElementCallAsset()
        ) {
            request.deny()
            return
        }

        val requested = request.resources
        // Only audio and video capture are kept. For example, a request for audio plus protected
        // media keeps just audio, and only that is passed on.
        val mediaResources = requested.filter { resource ->
            resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE
        }
        if (mediaResources.isEmpty()) {
            request.deny()
            return
        }
        // Only one request is handled at a time, so a new one is denied while a permission prompt
        // or a grant is still outstanding.
        if (pendingRequest.value != null || pendingMediaGrant.value != null) {
            request.deny()
            return
        }

        // A permission is added only for a requested resource whose Android permission is not yet
        // granted. For example, video with CAMERA already held adds nothing.
        val missingPermissions = buildList {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in mediaResources &&
                ContextCompat.checkSelfPermission(viewContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in mediaResources &&
                ContextCompat.checkSelfPermission(viewContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.CAMERA)
            }
        }
        if (missingPermissions.isEmpty()) {
            grantWebMedia(
                session = session,
                scope = scope,
                activity = activity,
                lifecycle = lifecycle,
                microphoneOwner = microphoneOwner,
                pendingMediaGrant = pendingMediaGrant,
                context = context,
                audioCaptureGranted = audioCaptureGranted,
                loadError = loadError,
                mediaGrantJob = mediaGrantJob,
                request = request,
                requestedResources = mediaResources,
            )
        } else {
            pendingRequest.value?.request?.deny()
            pendingRequest.value = PendingWebPermission(
                request = request,
                webResources = mediaResources,
                androidPermissions = missingPermissions,
            )
            // pendingRequest is set before launching, so the web resources and asked-for
            // permissions are stored when the result comes back.
            appPermissionsLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    /**
     * Reference equality with the stored requests decides what is cleared. A cancel for a request
     * that is neither pending nor being granted changes nothing.
     */
    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        if (pendingRequest.value?.request == request) {
            pendingRequest.value = null
        }
        if (pendingMediaGrant.value == request) {
            pendingMediaGrant.value = null
            // The running grant job is cancelled and dropped because its request has been
            // withdrawn.
            mediaGrantJob.value?.cancel()
            mediaGrantJob.value = null
        }
    }
}
